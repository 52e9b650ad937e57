// first part of /isomorphic/assembled/app.js
