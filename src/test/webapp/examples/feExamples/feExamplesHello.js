var greeting = "hello";
//>FEStrip
var internalOnly = true;
//<FEStrip
isc.say(greeting);
