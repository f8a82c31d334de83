// Modules and metadata of the app's CyriVia plugins; AddPlugin and RemovePlugin rewrite the marked parts
cyrivia.define('cyrivia/plugin_list', function(require, exports, module) {
module.exports =
// TOP OF MODULE
[
  {
    "id": "cyrivia-plugin-network-information.network",
    "file": "plugins/cyrivia-plugin-network-information/www/network.js",
    "pluginId": "cyrivia-plugin-network-information",
    "clobbers": ["navigator.connection"]
  }
];
// BOTTOM OF MODULE
module.exports.metadata =
// TOP OF METADATA
{
  "cyrivia-plugin-network-information": "1.0.0"
};
// BOTTOM OF METADATA
});
