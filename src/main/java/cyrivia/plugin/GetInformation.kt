/*
 * Builds JSON lists of plugin modules for the Gradle task. getInstalledPlugin reads a JSON block
 * embedded in cyrivia_plugins.js in the web directory. It then adds each module's display name
 * from its plugin.xml under the plugins directory. getAvailablePlugin scans that directory
 * directly, collecting every version folder of each module, and can leave out modules that are
 * already installed. setType then copies the type from the available list onto the matching
 * installed entries.
 */
package cyrivia.plugin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import groovy.util.Node
import groovy.xml.QName
import java.io.File
import kotlin.text.Charsets

import org.gradle.api.DefaultTask

import cyrivia.Directories
import cyrivia.gradle.plugin.utility.Utility

open class GetInformation : DefaultTask() {
    companion object {
        fun getInstalledPlugin(showMetaLog: Boolean, cyriviaPluginsDir:String): JsonArray {
            val pluginDir = File(cyriviaPluginsDir)
            val jsFile = File(Directories.wwwPath + File.separator + "cyrivia_plugins.js")
            val jsFileContent = jsFile.readText(
                charset = Charsets.UTF_8,
            ).trim()

            val startMetaIndex = jsFileContent.trim().indexOf(Division.startMetaStr)
            val endMetaIndex = jsFileContent.trim().indexOf(Division.endMetaStr)

            // The metadata is the text between the end of the start marker and two characters
            // before the end marker. A missing end marker makes the end index negative, so
            // substring throws.
            val metaJsonStr =
                jsFileContent.substring(startMetaIndex + Division.startMetaStr.length, endMetaIndex - 2)

            if (showMetaLog){
                println(metaJsonStr)
            }
            val metaJsonObj = JsonParser.parseString(metaJsonStr).asJsonObject
            val jsonArr = JsonArray()

            // Each key is a module id and its value must be a string version. The four modules
            // listed below are left out of the result.
            for (module in metaJsonObj.keySet()) {
                if (module == "cyrivia-plugin-network-information" || module == "cyrivia-plugin-whitelist" || module=="cyrivia-plugin-file" ||module=="cyrivia-plugin-camera"){
                    continue
                }

                val jsonObj = JsonObject()
                val version = metaJsonObj.get(module).asString

                jsonObj.addProperty("module", module)
                jsonObj.addProperty("version", version)

                // The path is <plugins dir>/<module>/<version>/plugin.xml. If that file is absent,
                // the entry keeps only module and version and has no name.
                val xmlFile = File(pluginDir.absolutePath + "/$module/$version/plugin.xml")

                if (xmlFile.exists()) {
                    val pluginXML = Utility.getXMLParser().parse(xmlFile)
                    // The name is the first child of the first <name> element, and the casts
                    // expect it to be a text node.
                    val nameNode = pluginXML?.getAt(QName.valueOf("name"))?.get(0) as Node
                    val name = nameNode.children()[0] as String
                    jsonObj.addProperty("name", name)
                }
                jsonArr.add(jsonObj)
            }
            return jsonArr
        }

        fun getAvailablePlugin(getAllPlugin: Boolean,cyriviaPluginsDir: String): JsonArray {
            val installedPlugin = getInstalledPlugin(false,cyriviaPluginsDir)
            val pluginDir = File(cyriviaPluginsDir)
            val jsonArr = JsonArray()

            // listFiles returns null when the directory is missing or unreadable, which yields an
            // empty array.
            pluginDir.listFiles()?.forEach { module ->
                val jsonObj = JsonObject()
                val versionArr = JsonArray()
                var name = ""
                var pluginType: String? = null
                // The lib folder and plain files are skipped. Each remaining subfolder is treated
                // as one version of the module.
                if (module.name != "lib" && module.isDirectory) {

                    module.listFiles()?.forEach { version ->

                        val xmlFile =
                            File(pluginDir.absolutePath + "/${module.name}/${version.name}/plugin.xml")

                        if (xmlFile.exists()) {
                            val pluginXML = Utility.getXMLParser().parse(xmlFile)
                            val versionName = pluginXML?.attribute("version") as String
                            // The type is reassigned for each version that has a plugin.xml, so
                            // the last one in listing order wins. The name is kept from the first
                            // one found.
                            pluginType = pluginXML.attribute("type") as String?

                            val nameNode = pluginXML.getAt(QName.valueOf("name"))?.get(0) as Node
                            versionArr.add(versionName)
                            if (name.isBlank()) {
                                name = nameNode.children()[0] as String
                            }
                        }
                    }

                    jsonObj.addProperty("module", module.name)
                    jsonObj.add("version", versionArr)
                    pluginType?.let { jsonObj.addProperty("type", it) }
                    jsonObj.addProperty("name", name)
                    if (getAllPlugin) {
                        jsonArr.add(jsonObj)
                    } else {
                        // The match is by module id only, so a module installed in any version is
                        // dropped from the list.
                        if (!installedPlugin.any { it.asJsonObject.get("module").asString == module.name }){
                            jsonArr.add(jsonObj)
                        }
                    }
                }
            }
            return jsonArr
        }

        /**
         * Only the first available entry with the same module id is used. Because installed
         * modules are excluded when getAllPlugin is false, matches come only from an all-plugins
         * list.
         */
        fun setType(installedPlugin: JsonArray, availablePlugin: JsonArray): JsonArray {
            val finalJsonArray = JsonArray()
            for (installed in installedPlugin){
                val module = installed.asJsonObject.get("module").asString
                val filteredList = availablePlugin.filter { it.asJsonObject.get("module").asString == module }
                if (filteredList.isNotEmpty()){
                    val type = filteredList[0].asJsonObject.get("type")?.asString
                    println("type = $type")
                    // The installed object is changed in place. A missing type is added as JSON
                    // null.
                    installed.asJsonObject.addProperty("type", type)
                }
                finalJsonArray.add(installed)
            }
            return finalJsonArray
        }

    }
}
