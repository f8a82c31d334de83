// JavaScript side of the sample Toast plugin
var exec = require('cyrivia/exec');

exports.show = function (callback, message) {
    exec(callback, "Toast", "show", message);
};
