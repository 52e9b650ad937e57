// second part of /isomorphic/assembled/app.js
