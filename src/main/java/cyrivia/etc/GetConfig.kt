/*
 * Gradle task that gathers plugin configuration as Gson JSON. It reads a YAML config file into a
 * JSON tree, pulls a module-to-version map from the installed-plugin metadata embedded in a JS
 * file, and scans a plugins directory laid out as module/version/plugin.xml to list available
 * plugins. getAvailablePlugin calls getInstalledPlugin itself so it can leave out installed
 * modules. setType then copies each module's type from the available list onto the matching
 * installed entries.
 */
package cyrivia.etc

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import groovy.util.Node
import groovy.xml.QName
import java.io.File
import java.io.InputStream
import java.util.LinkedHashMap
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.yaml.snakeyaml.Yaml
import cyrivia.Directories
import cyrivia.gradle.plugin.utility.Utility
import cyrivia.plugin.Division

open class GetConfig:DefaultTask() {

    @Internal
    fun getConfigJson():JsonElement{
        val configYamlFile = File(Directories.matrixConfigYamlPath)

        val inputStream: InputStream = configYamlFile.inputStream()
        val yaml = Yaml()
        val obj: Any? = inputStream.use { yaml.load(it) }
        val gson = GsonBuilder().setPrettyPrinting().create()


        // SnakeYAML loads plain maps and lists, so serializing them with Gson and parsing the text
        // back gives a JsonElement tree.
        val jsonElement = JsonParser.parseString(gson.toJson(obj, LinkedHashMap::class.java))

        return jsonElement

    }

    fun getInstalledPlugin(showMetaLog:Boolean, cyriviaPluginsDir:String):JsonArray{

        val pluginDir = File(cyriviaPluginsDir)
        val jsFile = File(Directories.wwwPath + File.separator+"cyrivia_plugins.js")
        val jsFileContent = jsFile.readText().trim()
        val metaStr = jsFileContent
        // The installed-plugin metadata JSON sits between these two marker comments
        val startMetaIndex = metaStr.trim().indexOf(Division.startMetaStr)
        val endMetaIndex = metaStr.trim().indexOf(Division.endMetaStr)
        // The JSON starts right after the start marker and stops two characters before the end
        // marker, so those two characters are dropped.
        val metaJsonStr = jsFileContent.substring(startMetaIndex + Division.startMetaStr.length, endMetaIndex-2)
        if(showMetaLog){println(metaJsonStr)}

        // The metadata must be a JSON object whose values are version strings, because asString
        // below reads each value as a string.
        val metaJsonObj = JsonParser.parseString(metaJsonStr).asJsonObject

        val jsonArr = JsonArray()
        metaJsonObj.keySet().forEach { module->
            if (!(module == "cyrivia-plugin-camera" || module=="cyrivia-plugin-network-information")){
                val jsonObj = JsonObject()
                val version = metaJsonObj.get(module).asString
                jsonObj.addProperty("module",module)
                jsonObj.addProperty("version",version)

                // If this plugin.xml is missing, the entry still goes into the result, but with
                // only module and version and no name.
                val xmlFile = File(pluginDir.absolutePath+"/"+module+"/"+version+"/plugin.xml")

                if(xmlFile.exists()){
                    val pluginXML = Utility.getXMLParser().parse(xmlFile)
                    // The display name is the first child text of the first name element.
                    val nameNode = pluginXML?.getAt(QName.valueOf("name"))?.get(0) as Node
                    val children = nameNode.children()
                    val name = children[0] as String

                    jsonObj.addProperty("name",name)

                }

                jsonArr.add(jsonObj)
            }
        }

        return jsonArr

    }

    fun getAvailablePlugin(getAllPlugin: Boolean, cyriviaPluginsDir:String):JsonArray {

        val installedPlugin = this.getInstalledPlugin(false,cyriviaPluginsDir)
        val pluginDir = File(cyriviaPluginsDir)

        val jsonArr = JsonArray()
        // listFiles gives null when the path is not a readable directory, and in that case the
        // result is an empty array.
        pluginDir.listFiles()?.forEach { module ->
            val jsonObj = JsonObject()
            val versionArr = JsonArray()
            var name:String =""
            var pluginType:String? = null
            // The lib folder and loose files are skipped.
            if (module.name != "lib" && module.isDirectory) {

                module.listFiles()?.forEach { version ->

                    val xmlFile = File(pluginDir.absolutePath + "/" + module.name + "/" + version.name + "/plugin.xml")
                    if (xmlFile.exists()) {
                        val pluginXML = Utility.getXMLParser().parse(xmlFile)
                        // The version recorded is the attribute inside plugin.xml, not the folder
                        // name. pluginType is overwritten for each version, so the last one read
                        // wins, while name keeps the first non-blank value.
                        val versionName = pluginXML?.attribute("version") as String
                        pluginType = pluginXML.attribute("type") as String?
                        val nameNode = pluginXML.getAt(QName.valueOf("name"))?.get(0) as Node
                        versionArr.add(versionName)
                        if(name.isBlank()){
                            name =  nameNode.children()[0] as String
                        }

                    }

                }

                // A module folder with no plugin.xml in any version folder still gets an entry,
                // with an empty version array and an empty name.
                jsonObj.addProperty("module",module.name)
                jsonObj.add("version",versionArr)
                if (pluginType != null) {
                    jsonObj.addProperty("type", pluginType)
                }
                jsonObj.addProperty("name",name)

                if(getAllPlugin){
                    jsonArr.add(jsonObj)
                }else{
                    // Without getAllPlugin, only modules missing from the installed list are
                    // returned.
                    if (!installedPlugin.any { it.asJsonObject.get("module").asString == module.name}){
                        jsonArr.add(jsonObj)
                    }
                }

            }
        }
        return jsonArr
    }
    fun setType(installedPlugin:JsonArray, availablePlugin:JsonArray):JsonArray{

        val finalJsonArray =JsonArray()
        installedPlugin.forEach { element ->
            val module =element.asJsonObject.get("module").asString
            // Only the first match's type is used, and a module with no match is passed through
            // unchanged.
            val jsonArr = availablePlugin.filter { it.asJsonObject.get("module").asString == module }
            if (jsonArr.isNotEmpty()){
                val type = jsonArr[0].asJsonObject.get("type")?.asString
                println("type = $type")
                // When the match has no type, addProperty stores JSON null. The installed element
                // is changed in place as well as being placed in the returned array.
                element.asJsonObject.addProperty("type",type)
            }

            finalJsonArray.add(element)
        }

        return finalJsonArray
    }
}
