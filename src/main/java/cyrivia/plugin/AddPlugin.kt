/*
 * Installs one plugin package into an Android app project by reading the package's plugin.xml and
 * applying each kind of entry to project files in place. getAndroidNode picks out the "android"
 * platform element, and most other methods take that element and handle one entry type: source,
 * resource, library and license files are copied or merged, config-file entries edit the plugin
 * YAML, the manifest and other XML files, js-module entries are copied, wrapped and registered in
 * cyrivia_plugins.js, and dependency, gradle plugin and native code entries rewrite build.gradle
 * or Java/Kotlin sources. pushConfigJson keeps a shared JSON record of which plugin requested each
 * permission, dependency and gradle plugin. Most methods return the paths they wrote, so a caller
 * can collect them across calls.
 */
package cyrivia.plugin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import groovy.util.Node
import groovy.util.NodeList
import groovy.util.XmlNodePrinter
import groovy.xml.QName
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.PrintWriter
import java.nio.charset.Charset
import java.util.Locale
import org.gradle.api.DefaultTask
import cyrivia.Directories
import cyrivia.gradle.plugin.utility.Utility
import cyrivia.plugin.model.ConfigJson

/**
 * Gradle task type whose methods copy files through the task's project, so they need a project to
 * be attached when called.
 */
open class AddPlugin : DefaultTask() {

    /**
     * Parses plugin.xml at cyriviaPluginsDir/moduleName/moduleVersion and returns the platform
     * element named "android", or null if there is none; each platform element needs a name
     * attribute for the String cast to succeed.
     */
    fun getAndroidNode(moduleName: String, moduleVersion: String, cyriviaPluginsDir: String): Node? {
        var returnVal : Node? = null
        val pluginXML = Utility.getXMLParser().parse("$cyriviaPluginsDir/$moduleName/$moduleVersion/plugin.xml")
        // Indexing a Groovy Node by name gives the direct child elements with that name as a
        // NodeList.
        val platformNode = pluginXML["platform"] as NodeList
        platformNode.forEach {
            val node = it as Node
            if(node.attribute("name") as String == "android") {
                println("filter value = $node")
                // The loop does not stop at a match, so if several android platforms exist the
                // last one is returned.
                returnVal = node
            }
        }
        return returnVal
    }

    /**
     * Copies each source-file entry and returns the recorded destinations; a null androidNode
     * gives an empty list. Entries whose target-dir starts with neither "src" nor "res" are
     * ignored.
     */
    fun copySource(androidNode: Node?, moduleName: String, moduleVersion: String, cyriviaPluginsDir: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copySource")
        androidNode?.getAt(QName.valueOf("source-file"))?.forEach { it ->
            println(it)
            val node = it as Node
            val src = node.attribute("src") as String
            var targetDir = node.attribute("target-dir") as String

            // Java sources go under srcJavaPath with the leading "src/" removed, e.g. target-dir
            // "src/com/foo" becomes srcJavaPath/com/foo; a bare "src" has no "src/" prefix and is
            // kept as it is.
            if(targetDir.startsWith("src")) {
                targetDir = targetDir.removePrefix("src/")

                println("src = $cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                println("target-dir = ${Directories.srcJavaPath + File.separator + targetDir}")

                project.copy { copySpec ->
                    copySpec.from("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                    copySpec.into(Directories.srcJavaPath + File.separator + targetDir)
                }
                // Utility.getPluginFilePath receives the relative src and the destination
                // directory to produce the path that is recorded.
                copiedFileList.add(Utility.getPluginFilePath(src, Directories.srcJavaPath + File.separator + targetDir))

            } else if(targetDir.startsWith("res")) {

                // Resource targets keep their full "res/..." path because they are placed under
                // srcHomePath rather than the Java root.
                println("src = $src")
                println("target-dir = $targetDir")

                project.copy { copySpec ->
                    copySpec.from("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                    copySpec.into(Directories.srcHomePath + File.separator + targetDir)
                }
                copiedFileList.add(Utility.getPluginFilePath(src, Directories.srcHomePath + File.separator + targetDir))
            }

        }

        return copiedFileList
    }

    /**
     * Copies each resource-file entry to the location given by its target attribute and returns
     * the recorded destinations. Libraries, directories and single files are handled separately
     * below.
     */
    fun copyResource(androidNode: Node?, moduleName: String, moduleVersion: String, cyriviaPluginsDir: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyResource")
        androidNode?.getAt(QName.valueOf("resource-file"))?.forEach { it ->
            val node = it as Node
            val src = node.attribute("src") as String
            val targetFile = node.attribute("target") as String
            // The last path segment of target is the destination file name, e.g.
            // "res/xml/config.xml" gives "config.xml"; with no slash lastIndexOf is -1 and the
            // whole target is used.
            val targetFileName = targetFile.substring(targetFile.lastIndexOf("/") + 1, targetFile.length)
            println("targetFileName = $targetFileName")
            // .aar and .jar files go straight into the app module libs directory under the target
            // file name; the directory part of target is not used for them.
            if(src.endsWith("aar") || src.endsWith("jar")) {
                println("Library detected : $src")

                project.copy { copySpec ->
                    copySpec.from("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                    copySpec.into(Directories.appModuleLibsPath)
                    // The ".*" pattern matches any source name, so the copied file always takes
                    // targetFileName.
                    copySpec.rename(".*", targetFileName)
                }
                copiedFileList.add(Directories.appModuleLibsPath + File.separator + targetFileName)

            } else {
                val srcFile = File("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                println("${srcFile.absolutePath} isDirectory :: ${srcFile.isDirectory}")
                // A source directory is copied as a tree into srcHomePath/target, while a single
                // file is copied into the target's directory and renamed.
                if(srcFile.isDirectory) {

                    val targetDir = File(Directories.srcHomePath + File.separator + targetFile)
                    targetDir.mkdirs()

                    project.copy { copySpec ->
                        val tree = project.fileTree("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                        // The Ant-style pattern "*" matches only entries directly inside the
                        // source directory.
                        copySpec.from(tree.include("*"))
                        copySpec.into(Directories.srcHomePath + File.separator + targetFile)
                    }
                    // Utility.getPluginDirectoryPath is handed copiedFileList and the source and
                    // destination paths to fill in the copied entries.
                    Utility.getPluginDirectoryPath(srcFile.absolutePath, targetDir.absolutePath, copiedFileList)

                } else {
                    project.copy { copySpec ->
                        copySpec.from("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                        // Removing the file name from target leaves its directory, e.g.
                        // "res/raw/a.txt" gives "res/raw/", so the file lands in
                        // srcHomePath/res/raw.
                        copySpec.into(Directories.srcHomePath + File.separator + targetFile.replace(targetFileName, ""))
                        copySpec.rename(".*", targetFileName)
                    }
                    // The recorded path puts the directory and file name back together, e.g.
                    // srcHomePath/res/raw/a.txt.
                    copiedFileList.add(Directories.srcHomePath + File.separator + targetFile.replace(targetFileName, "") + targetFileName)
                }

            }
        }
        return copiedFileList
    }

    /**
     * Copies each lib-file entry into the app module libs directory under its own name and returns
     * the recorded paths.
     */
    fun copyLibrary(androidNode: Node?, moduleName: String, moduleVersion: String, cyriviaPluginsDir: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyLibrary")
        androidNode?.getAt(QName.valueOf("lib-file"))?.forEach { it ->
            val node = it as Node
            val src = node.attribute("src") as String
            println("$src")

            project.copy { copySpec ->
                copySpec.from("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                copySpec.into(Directories.appModuleLibsPath)
            }
            // Unlike copySource, the full source path is passed here along with the libs
            // directory.
            copiedFileList.add(Utility.getPluginFilePath("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src", Directories.appModuleLibsPath))
        }
        return copiedFileList
    }

    /**
     * Merges the text of each licenseFile entry into www/license.html, creating an empty file
     * first if it is missing, and returns that path once per entry.
     */
    fun copyLicenseFile(androidNode: Node?, moduleName: String, moduleVersion: String, cyriviaPluginsDir: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyLicenseFile")

        val licenseFile = File(Directories.wwwPath + File.separator + "license.html")
        if(!licenseFile.exists()) {
            licenseFile.createNewFile()
        }

        androidNode?.getAt(QName.valueOf("licenseFile"))?.forEach { it ->
            val node = it as Node
            val src = node.attribute("src") as String

            val srcFile = File("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
            val srcFileContent = srcFile.readText(Charsets.UTF_8).trim()
            // license.html is read again for each entry, so texts pile up, and since each one goes
            // right after <body>, later entries end up above earlier ones.
            val licenseFileContent = licenseFile.readText(Charsets.UTF_8).trim()
            // Text is inserted right after the last "<body>" tag, or at index 0 when none exists.
            // Example: "<html><body></body></html>" splits into "<html><body>" and
            // "</body></html>", giving "<html><body>\n\nTEXT\n\n</body></html>".
            val beforeAddIndex = licenseFileContent.lastIndexOf("<body>").let { if (it < 0) 0 else it + "<body>".length }
            val beforeAddContent = licenseFileContent.substring(0, beforeAddIndex)
            val afterAddContent = licenseFileContent.substring(beforeAddIndex).trim()

            val finalContent = beforeAddContent + "\n\n" + srcFileContent + "\n\n" + afterAddContent
            licenseFile.writeText(finalContent, Charsets.UTF_8)

            // The same license path is added once for each licenseFile entry.
            copiedFileList.add(licenseFile.absolutePath)

        }
        return copiedFileList
    }

    /**
     * Applies config-file entries according to their target: PluginConfig.yaml,
     * AndroidManifest.xml or another XML file under srcHomePath. The manifest is parsed once at
     * the start and written back at the end whether or not any entry targeted it, so it must exist
     * even for plugins with no manifest entries.
     */
    fun pushConfig(androidNode: Node?, moduleName: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushConfig")

        // The YAML must hold a "plugins" list; the !! below fails when that key is missing.
        val pluginConfigYaml = YamlProvider.getPluginConfigYaml()
        val manifestFile = File(Directories.srcHomePath + File.separator + "AndroidManifest.xml")
        val manifestXML = Utility.getXMLParser().parse(manifestFile)

        androidNode?.getAt(QName.valueOf("config-file"))?.forEach {
            val node = it as Node
            val target = node.attribute("target") as String

            // Each feature element becomes one map in the plugins list with keys name, onLoad and
            // optionally pluginClass.
            if(target == "PluginConfig.yaml") {
                node.getAt(QName.valueOf("feature")).forEach { featurenode ->
                    val pluginConfig = LinkedHashMap<String,Any?>()
                    val featureNode = featurenode as Node
                    val featureName = featureNode.attribute("name") as String
                    val plugins = pluginConfigYaml?.get("plugins")!! as MutableList<LinkedHashMap<String,Any?>>
                    // A feature whose name is already listed is left untouched, and return@forEach
                    // moves on to the next feature.
                    if(plugins.any { it["name"] == featureName }) {
                        println("refresh already defined Node : $featureName")
                        return@forEach
                    }
                    pluginConfig["name"] = featureName
                    // onLoad defaults to false; an "onload" param overrides it, and toBoolean()
                    // gives true only for "true" in any letter case.
                    pluginConfig["onLoad"] = false
                    featureNode.getAt(QName.valueOf("param")).forEach { paramNode ->
                        val param = paramNode as Node
                        // getName reads the name-like attribute, so both "name" and "android:name"
                        // style keys are accepted.
                        val name = getName(param.attributes())
                        val value = param.attribute("value") as String
                        if(name == "android-package") {
                            pluginConfig["pluginClass"] = value
                        } else if(name == "onload") {
                            pluginConfig["onLoad"] = value.toBoolean()
                        }
                    }

                    plugins.add(pluginConfig)
                    // The YAML file is rewritten after each added feature, so it reflects each
                    // step even if a later one fails.
                    FileWriter(YamlProvider.pluginConfigYamlPath).use { YamlProvider.yaml.dump(pluginConfigYaml, it) }
                    println("PluginConfig.Yaml add = $pluginConfig")
                }
                // The YAML path is recorded for every PluginConfig.yaml entry, even when all its
                // features were skipped.
                copiedFileList.add(YamlProvider.pluginConfigFileAbsolutePath)

            } else if(target == "AndroidManifest.xml") {
                // Only the last segment of parent is used, e.g. "/manifest/application" gives
                // "application"; "manifest" or "*" select the root element.
                val parent = node.attribute("parent") as String
                val nodeParent = parent.split("/")
                val targetName = nodeParent[nodeParent.size - 1]
                val targetNode = if(targetName.toLowerCase(Locale.getDefault()) == "manifest" || targetName.toLowerCase(Locale.getDefault()) == "*") {
                    manifestXML
                } else {
                    // getAt on the root returns only direct children with that name, and the first
                    // one is used; an empty result makes get(0) fail.
                    val targetNodeNodeList = manifestXML.getAt(QName.valueOf(targetName))
                    targetNodeNodeList?.get(0) as Node
                }
                // Each child element replaces any existing sibling with the same element name and
                // the same name attribute, then is appended, so re-installing a plugin leaves one
                // copy of e.g. a given uses-permission.
                node.children().forEach { manifestnode ->
                    val manifestNode = manifestnode as Node
                    val deleteNodeArr = ArrayList<Node>()
                    val deleteName = getName(manifestNode.attributes())
                    println(deleteName)
                    targetNode.children().forEach { deletenode ->
                        val deleteNode = deletenode as Node
                        // When neither element has a name-like attribute both names are null and
                        // compare equal, so those elements are replaced as well.
                        if(deleteNode.name() == manifestNode.name() && getName(deleteNode.attributes()) == deleteName) {
                            println("refresh already defined node : $deleteName")
                            deleteNodeArr.add(deleteNode)
                        }
                    }
                    if(deleteNodeArr.isNotEmpty()) {
                        deleteNodeArr.forEach { deleteNode ->
                            targetNode.remove(deleteNode)
                        }
                    }

                    targetNode.append(manifestNode)
                    println(manifestNode)

                    if(manifestNode.name() == "uses-permission") {
                        // Permissions are also recorded in the config JSON under "permissions",
                        // keyed by the permission name; the !! requires that name to be present.
                        pushConfigJson("permissions", getName(manifestNode.attributes())!!, moduleName)
                    }

                }
                copiedFileList.add(manifestFile.absolutePath)

            } else {
                // Any other target is an XML file under srcHomePath, merged with the same
                // replace-then-append rule and written back immediately.
                val parent = node.attribute("parent") as String
                val nodeParent = parent.split("/")
                val targetName = nodeParent[nodeParent.size - 1]
                val miscFile = File(Directories.srcHomePath + File.separator + target)
                val miscXML = Utility.getXMLParser().parse(miscFile)
                val targetNode = if(targetName.toLowerCase(Locale.getDefault()) == "manifest" || targetName.toLowerCase(Locale.getDefault()) == "*") {
                    miscXML
                } else {
                    val targetNodeNodeList = miscXML.getAt(QName.valueOf(targetName))
                    targetNodeNodeList?.get(0) as Node
                }
                node.children().forEach { miscnode ->
                    val miscNode = miscnode as Node
                    val deleteNodeArr = ArrayList<Node>()
                    val deleteName = getName(miscNode.attributes())
                    println(deleteName)
                    targetNode.children().forEach { deletenode ->
                        val deleteNode = deletenode as Node
                        if(deleteNode.name() == miscNode.name() && getName(deleteNode.attributes()) == deleteName) {
                            println("refresh already defined node : $deleteName")
                            deleteNodeArr.add(deleteNode)
                        }
                    }
                    if(deleteNodeArr.isNotEmpty()) {
                        deleteNodeArr.forEach { deleteNode ->
                            targetNode.remove(deleteNode)
                        }
                    }
                    targetNode.append(miscNode)
                }
                val miscWriter = FileWriter(miscFile)
                val miscPrinter = XmlNodePrinter(PrintWriter(miscWriter))
                // Preserving whitespace keeps text content as it was parsed when the file is
                // printed back.
                miscPrinter.setPreserveWhitespace(true)
                miscPrinter.print(miscXML)
                miscWriter.close()
                copiedFileList.add(miscFile.absolutePath)
            }

        }
        // The manifest is written out here, after all entries, so several manifest entries share
        // one parse and one write.
        val manifestWriter = FileWriter(manifestFile)
        val manifestPrinter = XmlNodePrinter(PrintWriter(manifestWriter))
        manifestPrinter.setPreserveWhitespace(true)
        manifestPrinter.print(manifestXML)
        manifestWriter.close()

        return copiedFileList
    }

    /**
     * Records that plugin moduleName uses `module` under category `node` ("dependencies",
     * "permissions" or "gradle_plugin") in the config JSON. Each category holds objects like
     * {"name": module, "plugin": [{"name": moduleName}]}. The returned list holds the JSON path
     * only when the file was rewritten.
     */
    private fun pushConfigJson(node: String, module: String, moduleName: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("#######################")
        println("pushConfigJson")

        val configFile = File(Directories.pluginConfigJsonPath)
        if(!configFile.exists()) {
            configFile.createNewFile()
        }
        var isModified = false
        val allConfigJson = BufferedReader(FileReader(configFile))
        // An empty or newly created file makes Gson return null, and then three empty arrays are
        // used instead.
        val configJson = allConfigJson.use { Gson().fromJson(it, ConfigJson::class.java) } ?: ConfigJson(JsonArray(), JsonArray(), JsonArray())
        println(configJson)

        // Any other category name gives null, so nothing is changed and the file is not rewritten.
        val nodeJsonArr = when (node) {
            "dependencies" -> {
                configJson.dependencies
            }
            "permissions" -> {
                configJson.permissions
            }
            "gradle_plugin" -> {
                configJson.gradle_plugin
            }
            else -> {
                null
            }
        }

        // Only known node types are updated
        nodeJsonArr?.let {
            // Existing category entries are matched on their "name" field, so each entry needs
            // one.
            val moduleJsonFiltered = nodeJsonArr.find { filtering -> filtering.asJsonObject["name"].asString == module  }
            // Example: an empty permissions array, module "android.permission.CAMERA" and
            // moduleName "foo" gives
            // [{"name":"android.permission.CAMERA","plugin":[{"name":"foo"}]}].
            if(moduleJsonFiltered == null) {
                println("   ***   {$node}  {$module} is not exists. Creating node....   ***")

                val jsonObj = JsonObject()
                val contentArr = JsonArray()
                val jsonContentObj = JsonObject()

                jsonContentObj.addProperty("name", moduleName)
                contentArr.add(jsonContentObj)

                jsonObj.addProperty("name", module)
                jsonObj.add("plugin", contentArr)

                nodeJsonArr.add(jsonObj)
                println(Gson().toJson(nodeJsonArr))

                isModified = true
            } else {
                // For an existing item the plugin is added to its plugin array only if missing, so
                // each plugin is listed at most once per item.
                val pluginJsonFiltered = moduleJsonFiltered.asJsonObject["plugin"].asJsonArray.find { filtering -> filtering.asJsonObject["name"].asString == moduleName }
                if(pluginJsonFiltered == null) {
                    println("   ***   {$node}  {$module}  {plugin} does not include {$moduleName}. Adding...   ***")
                    val pluginJsonObj = JsonObject()
                    pluginJsonObj.addProperty("name", moduleName)
                    moduleJsonFiltered.asJsonObject["plugin"].asJsonArray.add(pluginJsonObj)

                    isModified = true
                } else {
                    println("   ***   {$node}  {$moduleName}   {plugin} - {$moduleName} is already exists. skip...   ***")
                }
            }
        }

        // Writing only on change leaves the file untouched when every entry was already recorded.
        if(isModified) {
            val gson = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()
            println("final configJson = ${gson.toJson(configJson)}")
            configFile.writeText(gson.toJson(configJson), Charsets.UTF_8)
            copiedFileList.add(configFile.absolutePath)
        }

        return copiedFileList
    }

    /**
     * Copies js-module files, first from the plugin root and then from the android platform, into
     * www/plugins/<lower-cased plugin id>/www and wraps each one in a cyrivia.define call. Entries
     * with no src or an empty src are skipped.
     */
    fun copyJS(androidNode: Node?, moduleName: String, moduleVersion: String, cyriviaPluginsDir: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("copyJS")

        val node = Utility.getXMLParser().parse("$cyriviaPluginsDir/$moduleName/$moduleVersion/plugin.xml")
        // The root element's id is lower-cased with the default locale for both the folder name
        // and the module id.
        val id = node.attribute("id") as String

        val jsPlatformNodes = node["js-module"] as NodeList
        jsPlatformNodes.forEach {
            val node = it as Node
            val src = node.attribute("src") as String?
            val name = node.attribute("name") as String

            if (src != null && src.length > 0) {
                project.copy { copySpec ->
                    copySpec.from("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                    copySpec.into("${Directories.wwwPluginsPath}${File.separator}${id.toLowerCase(Locale.getDefault())}${File.separator}www")
                }

                // Only the file name of src is kept, e.g. "www/foo.js" is copied to
                // www/plugins/<id>/www/foo.js; folders inside src are flattened.
                val fileName = src.substring(src.lastIndexOf("/") + 1, src.length)
                val copiedFile = File("${Directories.wwwPluginsPath}${File.separator}${id.toLowerCase(Locale.getDefault())}${File.separator}www${File.separator}$fileName")
                val jsFileContent = copiedFile.readText(Charsets.UTF_8)

                // Example: id "My.Plugin" and name "Foo" give the header
                // cyrivia.define("my.plugin.Foo", function(require, exports, module) {.
                val headStr = "cyrivia.define(\"${id.toLowerCase(Locale.getDefault())}.$name\", function(require, exports, module) {\n"
                val footStr = "\n});"
                copiedFile.writeText("$headStr$jsFileContent$footStr", Charsets.UTF_8)

                copiedFileList.add(copiedFile.absolutePath)
            }

        }

        // Android-specific modules go into the same folder, so one with the same file name as a
        // root module replaces the root one.
        androidNode?.getAt(QName.valueOf("js-module"))?.forEach {
            val node = it as Node
            val src = node.attribute("src") as String?
            val name = node.attribute("name") as String

            if (src != null && src.length > 0) {
                project.copy { copySpec ->
                    copySpec.from("$cyriviaPluginsDir/$moduleName/$moduleVersion/$src")
                    copySpec.into("${Directories.wwwPluginsPath}${File.separator}${id.toLowerCase(Locale.getDefault())}${File.separator}www")
                }

                val fileName = src.substring(src.lastIndexOf("/") + 1, src.length)
                val copiedFile = File("${Directories.wwwPluginsPath}${File.separator}${id.toLowerCase(Locale.getDefault())}${File.separator}www${File.separator}$fileName")
                val jsFileContent = copiedFile.readText(Charsets.UTF_8)

                val headStr = "cyrivia.define(\"${id.toLowerCase(Locale.getDefault())}.$name\", function(require, exports, module) {\n"
                val footStr = "\n});"
                copiedFile.writeText("$headStr$jsFileContent$footStr", Charsets.UTF_8)

                copiedFileList.add(copiedFile.absolutePath)

            }
        }
        return copiedFileList
    }

    /**
     * Registers every js-module from the plugin root and then from the android platform in
     * www/cyrivia_plugins.js through mergeJS, one rewrite of the file per module. The JS file path
     * is returned once, however many modules there were.
     */
    fun pushJS(androidNode: Node?, moduleName: String, moduleVersion: String, cyriviaPluginsDir: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushJS")
        val gson = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()

        // plugin.xml is parsed again here to read the root id and version, which the android node
        // does not carry.
        val node = Utility.getXMLParser().parse("$cyriviaPluginsDir/$moduleName/$moduleVersion/plugin.xml")
        val id = node.attribute("id") as String
        val version = node.attribute("version") as String
        val pluginID = id.toLowerCase(Locale.getDefault())

        node.getAt(QName.valueOf("js-module"))?.forEach {
            val node = it as Node
            mergeJS(node, gson, pluginID, id, version)
        }

        androidNode?.getAt(QName.valueOf("js-module"))?.forEach {
            val node = it as Node
            mergeJS(node, gson, pluginID, id, version)
        }

        copiedFileList.add("${Directories.wwwPath}${File.separator}cyrivia_plugins.js")
        return copiedFileList

    }

    /**
     * Builds a descriptor for one js-module and rewrites two regions of cyrivia_plugins.js marked
     * by Division strings: the module array and a metadata object mapping plugin id to version.
     * The file must contain the start and end markers of both regions, in that order.
     */
    private fun mergeJS(node: Node, gson: Gson, pluginID: String, id: String, version: String) {
        val moduleJsonObj = HashMap<String,Any>()

        val src = node.attribute("src") as String?
        val name = node.attribute("name") as String
        // Example: pluginID "my.plugin" and src "www/foo.js" give "plugins/my.plugin/www/foo.js".
        val file = "plugins/$pluginID/$src"
        val clobberArr = java.util.ArrayList<String>()
        val mergeArr = java.util.ArrayList<String>()

        node.children().forEach { it ->
            val jsNode = it as Node
            val key = jsNode.name() as String

            // runs becomes true; clobbers and merges collect their targets as list text like
            // "[window.foo]"; any other child stores its target attribute under the element name.
            when (key) {
                "runs" -> {
                    moduleJsonObj[key] = true
                }
                "clobbers" -> {
                    clobberArr.add(jsNode.attribute("target") as String)
                    moduleJsonObj[key] = clobberArr.toString()
                    println(clobberArr.toString())
                }
                "merges" -> {
                    mergeArr.add(jsNode.attribute("target") as String)
                    moduleJsonObj[key] = mergeArr.toString()
                }
                else -> {
                    moduleJsonObj[key] = jsNode.attribute("target") as String
                }
            }
        }

        moduleJsonObj["pluginId"] = pluginID
        moduleJsonObj["file"] = file
        moduleJsonObj["id"] = "$id.$name"

        val jsFile = File("${Directories.wwwPath}${File.separator}cyrivia_plugins.js")
        val jsFileContent = jsFile.readText(Charsets.UTF_8).trim()

        // Start and end markers of the module array
        val startIndex = jsFileContent.indexOf(Division.startModuleStr)
        val endIndex = jsFileContent.indexOf(Division.endModuleStr)

        // Only the module array part
        val moduleJsonStr = jsFileContent.substring((startIndex + Division.startModuleStr.length), endIndex)

        // Only modules with a src update the module array. The region text ends with the ";\n"
        // that is written after the array below, which is why two characters are cut before
        // parsing.
        val finalModuleStr = if (src != null) {
            // Parse the module array without its trailing characters
            val moduleJsonArr = JsonParser().parse(moduleJsonStr.substring(0, (moduleJsonStr.length - 2))).asJsonArray
            // Drop entries whose id matches the current module
            val deleteArr = ArrayList<JsonElement>()
            moduleJsonArr.forEach { jsonobj ->
                val jsonObj = jsonobj.asJsonObject
                if (jsonObj["id"].asString == "$id.$name") {
                    deleteArr.add(jsonobj)
                }
            }
            deleteArr.forEach { deleteObj ->
                moduleJsonArr.remove(deleteObj)
            }

            // The descriptor is serialized by Gson, then makeArrayStrFromText turns the quoted
            // list text back into a JSON array; the leading comma joins it to the existing
            // entries.
            val moduleJsonObjStr = if (moduleJsonObj.size == 0) {
                ""
            } else {
                ",${makeArrayStrFromText(gson.toJson(moduleJsonObj))}"
            }

            // Append the current module object and reformat the array
            val jsModuleStr = gson.toJson(moduleJsonArr)
            // The closing bracket is removed from the printed array, the new object is appended
            // and "]" is added back; for an empty array "[]" becomes "[" and the leading comma is
            // dropped, giving "[\n{...}\n]". The result is re-parsed so it comes back uniformly
            // formatted.
            moduleStrToJsonStr(gson, jsModuleStr.removeSuffix("]").removeSuffix("\n") + "\n" + moduleJsonObjStr.removePrefix(if (moduleJsonArr.size() == 0) "," else "") + "\n]")
        } else {
            moduleJsonStr
        }

        // Start and end markers of the metadata block
        val startMetaIndex = jsFileContent.trim().indexOf(Division.startMetaStr)
        // jsFileContent is already trimmed, so trimming again keeps these indexes in line with the
        // substrings taken from it.
        val endMetaIndex = jsFileContent.trim().indexOf(Division.endMetaStr)

        // The two characters dropped before the end marker are the ";\n" that the write below
        // places after the metadata object.
        val metaJsonStr = jsFileContent.substring(startMetaIndex + Division.startMetaStr.length, endMetaIndex - 2)
        println(metaJsonStr)
        val metaJsonObj = JsonParser.parseString(metaJsonStr).asJsonObject
        // Removing and re-adding updates the version and moves the id to the end, e.g. {"a":"1.0"}
        // with id "b" and version "2.0" becomes {"a":"1.0","b":"2.0"}.
        metaJsonObj.remove(id)
        metaJsonObj.addProperty(id, version)
        val jsMetaStr = gson.toJson(metaJsonObj)

        // The output is rebuilt from three preserved slices: everything up to the end of the
        // module start marker, the text from the module end marker to the end of the metadata
        // start marker, and everything from the metadata end marker on.
        val jsStrStart = jsFileContent.substring(0, (startIndex + Division.startModuleStr.length))
        val jsStrMid = jsFileContent.substring(endIndex, (startMetaIndex + Division.startMetaStr.length))
        val jsStrEnd = jsFileContent.substring(endMetaIndex, jsFileContent.length)
        val jsOutStr = if (src != null) {
            jsStrStart + "\n" + finalModuleStr + ";\n" + jsStrMid + "\n" + jsMetaStr + ";\n" + jsStrEnd
        } else {
            // Without a src the old module text is put back unchanged, since it still carries its
            // own newline and ";".
            jsStrStart + finalModuleStr + jsStrMid + "\n" + jsMetaStr + ";\n" + jsStrEnd
        }
        jsFile.writeText(jsOutStr, Charsets.UTF_8)
    }

    /**
     * Turns Gson output in which a list was stored as text into a real JSON array. Example:
     * {"clobbers":"[window.foo]"} loses the quotes around the brackets, giving [window.foo], and
     * then each item is quoted, giving {"clobbers":["window.foo"]}.
     */
    private fun makeArrayStrFromText(original: String): String {
        var resultStr = original.replace("\"[", "[")
        resultStr = resultStr.replace("]\"", "]")
        // Without any bracket the text has no list value and is returned after the quote removal
        // only.
        if (!resultStr.contains("[")) return resultStr

        // Only the span from the first "[" to the first "]" is rewritten.
        val moduleStr = resultStr.substring(resultStr.indexOf("["), resultStr.indexOf("]") + 1)
        val moduleArr = moduleStr.removePrefix("[").removeSuffix("]").split(",")
        var modifiedModuleStr = ""
        moduleArr.forEach {
            modifiedModuleStr += ",\"$it\""
        }
        modifiedModuleStr = "[" + modifiedModuleStr.removePrefix(",") + "]"

        return resultStr.replace(moduleStr, modifiedModuleStr)
    }

    /**
     * Parses the assembled array text and prints it again with the pretty-printing Gson; a parse
     * error is thrown to the caller.
     */
    private fun moduleStrToJsonStr(gson: Gson, moduleStr: String): String {
        val moduleJsonArr = JsonParser().parse(moduleStr).asJsonArray
        val jsModuleStr = gson.toJson(moduleJsonArr)
        println(jsModuleStr)
        return jsModuleStr
    }

    /**
     * For each dependencies entry, edits the block of the app module build.gradle between the
     * Division gradle markers, adding an implementation line unless the same group:artifact is
     * already declared. The file is rewritten for each entry, and the config JSON is updated only
     * when a line was added.
     */
    fun pushDependencies(androidNode: Node?, moduleName: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushDependencies")
        androidNode?.getAt(QName.valueOf("dependencies"))?.forEach {
            val node = it as Node
            val module = node.attribute("module") as String
            val version = node.attribute("version") as String
            val buildFile = File("${Directories.appModulePath}${File.separator}build.gradle")
            // Current build.gradle content
            val buildFileContent = buildFile.readText(Charsets.UTF_8).trim()
            // Start and end markers of the dependency block
            val startIndex = buildFileContent.indexOf(Division.startModuleGradleStr)
            val endIndex = buildFileContent.indexOf(Division.endModuleGradleStr)
            // Only the dependency block
            var moduleStr = buildFileContent.substring(startIndex + Division.startModuleGradleStr.length, endIndex).trim()
            println("module String = $moduleStr")
            // Add the dependency unless it is already declared
            var isExists = false
            // Each line is split on its quote, e.g. implementation 'com.a:b:1.0' gives
            // "com.a:b:1.0", whose first two colon parts "com.a:b" are compared with module; so
            // module should be given without a version.
            moduleStr.split("\n").forEach {
                try {
                    val dependencyStr = it.trim()
                    // The quote character is taken from the line's last character: a single quote
                    // if it ends with one, otherwise a double quote.
                    val quoteChar = if (dependencyStr.endsWith("'")) {
                        "'"
                    } else {
                        "\""
                    }
                    val parsedArray = dependencyStr.split(quoteChar)[1].split(":")
                    if (parsedArray[0] + ":" + parsedArray[1] == module.trim()) {
                        isExists = true
                    }
                } catch (e: IndexOutOfBoundsException) {
                    // Lines without a quote or colon, such as blank lines or braces, throw here
                    // and are simply skipped.
                    println("exclude :: $node")
                }
            }
            if (!isExists) {
                // Example: module "com.a:b" and version "1.0" add implementation 'com.a:b:1.0'.
                moduleStr += "\nimplementation" + " '" + module + ":" + version + "'"
            }
            val buildStrStart = buildFileContent.substring(0, startIndex + Division.startModuleGradleStr.length)
            val buildStrEnd = buildFileContent.substring(endIndex, buildFileContent.length)
            // The block is trimmed and framed by newlines, so the file is rewritten in this form
            // even when no line was added.
            val buildOutStr = buildStrStart + "\n" + moduleStr + "\n" + buildStrEnd
            buildFile.writeText(buildOutStr, Charsets.UTF_8)

            if(!isExists) {
                pushConfigJson("dependencies", module, moduleName)
            }
            copiedFileList.add(buildFile.absolutePath)
        }
        return copiedFileList
    }

    // Adds an "apply plugin" line to the app module's build.gradle
    fun pushGradlePlugin(androidNode: Node?, moduleName: String) : ArrayList<String> {
        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushGradlePlugin")
        androidNode?.getAt(QName.valueOf("gradle_plugin"))?.forEach {
            val node = it as Node
            val module = node.attribute("module") as String
            // location is optional and defaults to "top"; with any value other than "top" or
            // "bottom" nothing is inserted, though the trimmed content is still written back.
            var location = node.attribute("location") as String?
            val buildFile = File("${Directories.appModulePath}${File.separator}build.gradle")
            // Current build.gradle content
            var buildFileContent = buildFile.readText(Charsets.UTF_8).trim()

            if (location == null) {
                location = "top"
            }
            val moduleStr = "apply plugin: '$module'"
            // The check looks for the exact single-quoted form apply plugin: 'module'.
            if (!buildFileContent.contains(moduleStr)) {
                println("   ***   {$module} is not exists. Adding.... ***")
                if (location == "top") {
                    buildFileContent = "$moduleStr\n$buildFileContent"
                } else if (location == "bottom") {
                    buildFileContent = "$buildFileContent\n$moduleStr"
                }
                buildFile.writeText(buildFileContent, Charsets.UTF_8)
            } else {
                println("   ***   {$module} is already exists. Skip...   ***")
            }
            // The config JSON is updated whether or not the line was added; pushConfigJson itself
            // avoids duplicate records.
            pushConfigJson("gradle_plugin", module, moduleName)
            copiedFileList.add(buildFile.absolutePath)
        }
        return copiedFileList
    }

    /**
     * Collects native-param values, then for each nativeCode entry inserts an import after the
     * package line and a code snippet after the builder call in the target source file, replacing
     * ${key} placeholders with the collected values. Inserts are skipped when the text is already
     * present, so re-running with the same text leaves the file as it is.
     */
    fun pushNativeCode(androidNode: Node?) : ArrayList<String> {

        val copiedFileList = ArrayList<String>()
        println("=============================")
        println("pushNativeCode")
        val nativeParamMap = HashMap<String,String>()
        androidNode?.getAt(QName.valueOf("native-param"))?.forEach {
            val nativeParamNode = it as Node

            nativeParamNode.children().forEach {
                val nativeParamChild = it as Node
                val childName = nativeParamChild.name() as String
                val childValue = nativeParamChild.attribute("value") as String
                // Keys are the child element names across all native-param blocks; a repeated name
                // keeps the last value.
                nativeParamMap[childName] = childValue
            }
        }

        androidNode?.getAt(QName.valueOf("nativeCode"))?.forEach {
            val nativeCodeNode = it as Node
            val target = nativeCodeNode.attribute("target") as String
            // target is relative to srcJavaPath, with any leading "/" removed.
            val targetFile = File(Directories.srcJavaPath + File.separator + target.removePrefix("/"))
            var targetImport = ""
            var targetCode = ""
            // The Kotlin patterns are the defaults; a Java target replaces them inside the
            // java-code loop.
            var cyriviaBuilderRegEx = """(WMatrixImpl.Builder[\s\S]*\.build\(\))""".toRegex()
            var importRegEx = """\npackage\s(.*)\n""".toRegex()
            nativeCodeNode.getAt(QName.valueOf("import")).forEach {
                val node = it as Node
                // When several import elements exist the last one wins; the same holds for the
                // code elements below.
                targetImport = node.attribute("code") as String
            }
            if(target.endsWith(".kt")) {
                nativeCodeNode.getAt(QName.valueOf("kotlin-code")).forEach {
                    val node = it as Node
                    targetCode = node.attribute("code") as String
                    cyriviaBuilderRegEx = """(WMatrixImpl.Builder[\s\S]*\.build\(\))""".toRegex()
                    importRegEx = """\npackage\s(.*)\n""".toRegex()
                }
            } else {
                nativeCodeNode.getAt(QName.valueOf("java-code")).forEach {
                    val node = it as Node
                    targetCode = node.attribute("code") as String
                    cyriviaBuilderRegEx = """(new CyriViaImpl.Builder[\s\S]*\.build\(\);)""".toRegex()
                    importRegEx = """\npackage\s(.*);\n""".toRegex()
                }
                // Java imports get a ";", e.g. "import a.B" becomes "import a.B;".
                if (targetImport.isNotEmpty()) targetImport += ";"

            }
            var targetFileToBe = targetFile.readText(Charset.defaultCharset())
            if(targetImport.length > 0) {
                if(!targetFileToBe.contains(targetImport.trim())) {
                    val result = importRegEx.find(targetFileToBe, 0)
                    // The target file must contain a package line preceded by a newline, or the !!
                    // fails.
                    val packageString = result?.value!!
                    targetFileToBe = targetFileToBe.replaceFirst(importRegEx, packageString + "\n\n" + targetImport)
                }
            }

            nativeParamMap.forEach {
                println("native-param :: key = ${it.key}  value = ${it.value}")
                // The template builds the literal placeholder "${key}", e.g. key "appId" and value
                // "123" turn "${appId}" into "123".
                targetCode = targetCode.replace("\${${it.key}}",it.value)
            }
            if(targetCode.length > 0) {
                if(!targetFileToBe.contains(targetCode.trim())) {
                    // [\s\S]* is greedy, so the match runs from the first builder start to the
                    // last .build() in the file, and the snippet is placed after that whole span.
                    val result = cyriviaBuilderRegEx.find(targetFileToBe, 0)
                    val pluginInitString = result?.value!!
                    targetFileToBe = targetFileToBe.replaceFirst(cyriviaBuilderRegEx, pluginInitString + "\n\n" + targetCode)
                }
            }
            // The file is read and written with the platform default charset.
            targetFile.writeText(targetFileToBe, Charset.defaultCharset())
            copiedFileList.add(targetFile.absolutePath)
        }
        return copiedFileList
    }

    /**
     * Returns the value of the last attribute whose key ends with "name", such as "name" or
     * "android:name", or null when there is none; attribute keys and values must be Strings.
     */
    private fun getName(map: Map<*,*>) : String? {
        var returnVal: String? = null
        map.forEach {
            val key = it.key as String
            val value = it.value as String
            if(key.endsWith("name")) {
                returnVal = value
            }
        }
        return returnVal
    }

    /**
     * Removes the app module build directory and its contents if it exists.
     */
    fun deleteBuildDir() {
        val buildDir = File("${Directories.appModulePath}${File.separator}build")
        if(buildDir.exists()) {
            buildDir.deleteRecursively()
        }
    }
}
