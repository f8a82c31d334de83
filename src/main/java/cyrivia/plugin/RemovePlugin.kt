/*
 * Reverses the changes that an installed plugin made to an Android project, working from that
 * plugin's plugin.xml. getAndroidNode parses plugin.xml under
 * cyriviaPluginsDir/moduleName/moduleVersion and returns its android platform element. Most
 * methods take that element as androidNode and walk one kind of child element, deleting files or
 * cutting text out of project files located through Directories, and return the absolute paths
 * they touched. Permissions, Gradle dependencies and Gradle plugins can be shared between plugins,
 * so they go through pullConfigJson. It drops this plugin from the entry's owner list and approves
 * removal from the project only once no owner remains.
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
 * Gradle task type whose public methods each undo one kind of plugin change. None is marked as a
 * task action, so callers invoke them directly and combine the returned path lists.
 */
open class RemovePlugin : DefaultTask() {

    /**
     * Handles each source-file element. A target-dir starting with "src" is placed under
     * srcJavaPath after its first "src/" is stripped, and one starting with "res" is placed under
     * srcHomePath unchanged. Any other target-dir is skipped. Example: src="src/android/Foo.java"
     * with target-dir="src/com/x" deletes srcJavaPath/com/x/Foo.java. The path is recorded without
     * checking the result of delete().
     */
    fun deleteSource(androidNode: Node?) : ArrayList<String>{
        var deletedFileList : ArrayList<String> = arrayListOf()
        println("deleteSource")
        androidNode?.getAt(QName.valueOf("source-file"))?.forEach {
            it as Node
            val src = it.attribute("src") as String
            var targetDir = it.attribute("target-dir") as String
            if( targetDir.startsWith("src")) {
                targetDir = targetDir.replaceFirst("src/", "")
                println("src = ${src}")
                println("target-dir = ${targetDir}")
                // Only the last segment of src names the file. If src has no "/", lastIndexOf
                // returns -1, the start index becomes 0, and the whole string is used.
                val deleteFile = File(Directories.srcJavaPath + File.separator + targetDir + File.separator + src.substring(src.lastIndexOf("/")+1,src.length))

                deleteFile.delete()
                deletedFileList.add(deleteFile.getAbsolutePath())
            } else if (targetDir.startsWith("res")){
                val deleteFile = File(Directories.srcHomePath + File.separator + targetDir + File.separator + src.substring(src.lastIndexOf("/")+1,src.length))

                deleteFile.delete()
                deletedFileList.add(deleteFile.getAbsolutePath())
            }
        }
        return(deletedFileList)
    }

    /**
     * Handles each resource-file element. For src values that are not aar or jar, the method
     * inspects the plugin's own copy of src to learn what was installed. A directory means each of
     * its direct entries was copied into srcHomePath/target, so each one is deleted there by name.
     * A plain file means target itself is deleted. aar and jar files are resolved against
     * appModulePath instead. Only files that exist are deleted and reported.
     */
    fun deleteResource(androidNode: Node?, moduleName: String, moduleVersion : String, cyriviaPluginsDir : String) : ArrayList<String>{
        var deletedFileList : ArrayList<String> = arrayListOf()

        println("=============================")
        println("deleteResource")
        androidNode?.getAt(QName.valueOf("resource-file"))?.forEach {
            it as Node
            val src = it.attribute("src") as String
            val target = it.attribute("target") as String

            val deleteFileArr: ArrayList<File> = ArrayList<File>()

            // This is a plain suffix test with no dot, so any src ending in those letters takes
            // the archive branch.
            if(!src.endsWith("aar") && !src.endsWith("jar")) {
                val fileSrc = File(cyriviaPluginsDir + "/" + moduleName + "/" + moduleVersion + "/" + src)

                println("${fileSrc.absolutePath} isDirectory :: ${fileSrc.isDirectory}")
                if (fileSrc.isDirectory) {
                    // listFiles is not recursive, so only the top level of the directory is mapped
                    // to targets. It returns null on an I/O error, and the ?. then adds nothing.
                    val arrContents = fileSrc.listFiles()
                    arrContents?.forEach {
                        val deleteFile = it.absolutePath
                        val deleteFileTarget = deleteFile.substring(deleteFile.lastIndexOf("/")+1,deleteFile.length)

                        println("delete target = ${Directories.srcHomePath + File.separator + target + File.separator + deleteFileTarget}")

                        deleteFileArr.add(File(Directories.srcHomePath + File.separator + target + File.separator + deleteFileTarget))
                    }
                } else {
                    deleteFileArr.add(File(Directories.srcHomePath + File.separator + target))
                }

            } else {
                deleteFileArr.add(File(Directories.appModulePath + File.separator + target))
            }

            // Targets are collected first and deleted here in one pass. The exists() check keeps
            // missing files out of the returned list.
            deleteFileArr.forEach{
                it.run {
                    if (it.exists()) {
                        it.delete()
                        deletedFileList.add(it.getAbsolutePath())
                    }
                }
            }
        }
        return(deletedFileList)
    }

    /**
     * Handles each lib-file element by deleting the library named by the last segment of src from
     * appModuleLibsPath. Nothing is recorded when the file is absent.
     */
    fun deleteLibrary(androidNode: Node?) : ArrayList<String>{
        var deletedFileList : ArrayList<String> = arrayListOf()
        androidNode?.getAt(QName.valueOf("lib-file"))?.forEach {
            it as Node
            val src = it.attribute("src") as String

            val deleteFile = File(Directories.appModuleLibsPath + File.separator + src.substring(src.lastIndexOf("/")+1,src.length))

            deleteFile.run {
                if (deleteFile.exists()) {
                    deleteFile.delete()
                    deletedFileList.add(deleteFile.getAbsolutePath())
                }
            }
        }
        return(deletedFileList)
    }

    /**
     * Removes each licenseFile text from www/license.html. The plugin's license is trimmed and
     * wrapped in newlines, and its last occurrence in the page is cut out. Example: page
     * "A\nMIT\nB" with plugin text "MIT " gives "\nMIT\n" at index 1, so left is "A", right starts
     * at 6 and is "B", and the result is "AB".
     */
    fun deleteLicenseFile(androidNode: Node?, moduleName: String, moduleVersion : String, cyriviaPluginsDir : String) : ArrayList<String> {
        var deletedFileList : ArrayList<String> = arrayListOf()
        println("=============================")
        println("deleteLicenseFile")
        val licenseFile = File(Directories.wwwPath + File.separator + "license.html")
        // readText throws if license.html is missing. An empty page skips every licenseFile
        // element.
        var licenseFileContent = licenseFile.readText()
        if (licenseFileContent.length > 0) {
            androidNode?.getAt(QName.valueOf("licenseFile"))?.forEach {
                it as Node
                val src = it.attribute("src") as String

                val fileSrc = File(cyriviaPluginsDir + "/" + moduleName + "/" + moduleVersion + "/" + src)
                val fileSrcContent = "\n" + fileSrc.readText().trim() + "\n"

                val srcFileLastIndex = licenseFileContent.lastIndexOf(fileSrcContent)
                // return@forEach acts as continue here, so a license text that is not found leaves
                // the page unchanged.
                if (srcFileLastIndex < 0) return@forEach

                val leftContent = licenseFileContent.substring(0, srcFileLastIndex)
                val rightContent = licenseFileContent.substring(srcFileLastIndex + fileSrcContent.length, licenseFileContent.length)

                val deleteContent = leftContent + rightContent
                // Later elements search the already-shortened text. The file is rewritten after
                // each removal, so the same path can appear in the list more than once.
                licenseFileContent = deleteContent
                licenseFile.writeText(deleteContent)
                deletedFileList.add(licenseFile.getAbsolutePath())
            }
        }

        return(deletedFileList)
    }

    /**
     * Handles config-file elements in three ways, chosen by target. For PluginConfig.yaml, it
     * drops plugin entries by feature name. For AndroidManifest.xml, it edits the manifest that is
     * parsed once up front, removing a uses-permission only when pullConfigJson reports no
     * remaining owner. Any other XML target is parsed, edited and written straight away. The
     * manifest is written once at the end, even when no element targeted it.
     */
    fun pullConfig(androidNode: Node?, moduleName:String) : ArrayList<String>{
        var deletedFileList : ArrayList<String> = arrayListOf()

        println("=============================")
        println("pullConfig")
        val pluginConfigYaml = YamlProvider.getPluginConfigYaml()
        val manifestFile = File(Directories.srcHomePath + File.separator + "AndroidManifest.xml")
        val manifestXML = Utility.getXMLParser().parse(manifestFile)

        var isDeleteTarget = false

        androidNode?.getAt(QName.valueOf("config-file"))?.forEach {
            it as Node
            val target = it.attribute("target") as String

            if( target == "PluginConfig.yaml" ){
                it.getAt(QName.valueOf("feature")).forEach{ feature ->
                    feature as Node
                    val featureName = feature.attribute("name") as String
                    // If the YAML is null or has no "plugins" key, !! throws NullPointerException.
                    val plugins = (pluginConfigYaml?.get("plugins")!! as MutableList<LinkedHashMap<Any?, Any?>>)
                    (plugins.find {it["name"] == featureName})?.run {
                        plugins.remove( this)
                        println(" Remove : ${featureName}")
                        FileWriter(YamlProvider.pluginConfigYamlPath).use { YamlProvider.yaml.dump(pluginConfigYaml, it) }
                    }
                }
                // The YAML path is recorded even when no feature matched.
                deletedFileList.add(YamlProvider.pluginConfigFileAbsolutePath)
            } else if( target == "AndroidManifest.xml"){
                val parent = it.attribute("parent") as String
                val nodeParent = parent.split("/")
                val targetName = nodeParent[nodeParent.size - 1]

                // "*" and "manifest" select the root element. Any other name selects the first
                // direct child of the root with that name, and get(0) throws if there is none.
                var node = when(targetName.toLowerCase(Locale.getDefault())){
                    "*", "manifest" -> manifestXML as Node
                    else -> manifestXML?.getAt(QName.valueOf(targetName))?.get(0) as Node
                }

                it.children().forEach{ manifest ->
                    val deleteNodeArr = arrayListOf<Node>()
                    manifest as Node

                    // Nodes are matched on element name plus the name-like attribute that getName
                    // picks. Two elements of the same type that both lack such an attribute
                    // compare equal as null.
                    val deleteName = getName(manifest.attributes())
                    println(deleteName)

                    if(manifest.name() == "uses-permission"){
                        val permission = getName(manifest.attributes())

                        // isDeleteTarget is reassigned for every child element. A uses-permission
                        // without a name-like attribute makes !! throw.
                        isDeleteTarget = pullConfigJson("permissions",permission!!,moduleName, null)
                    } else {
                        isDeleteTarget = true
                    }

                    if(isDeleteTarget) {
                        // Matches are collected first and removed after the loop, because removing
                        // from node's children while iterating them would disturb the iteration.
                        node.children().forEach { delete ->
                            delete as Node
                            if (delete.name() == manifest.name() && getName(delete.attributes()) == deleteName) {
                                println("Remove : ${deleteName}")
                                deleteNodeArr.add(delete)
                            }
                        }

                        if (deleteNodeArr.isNotEmpty()) {
                            deleteNodeArr.forEach { deleteNode -> node.remove(deleteNode) }
                        }
                    }
                }
                deletedFileList.add(manifestFile.getAbsolutePath())
            } else {
                val parent = it.attribute("parent") as String
                val nodeParent = parent.split("/")
                val targetName = nodeParent[nodeParent.size - 1]

                val targetFile = File(Directories.srcHomePath + File.separator + target)

                val targetXML = Utility.getXMLParser().parse(targetFile)

                var node = when (targetName.toLowerCase(Locale.getDefault())) {
                    "*", "manifest" -> targetXML as Node
                    else -> targetXML?.getAt(QName.valueOf(targetName))?.get(0) as Node
                }

                it.children().forEach { manifest ->
                    val deleteNodeArr = arrayListOf<Node>()
                    manifest as Node
                    val deleteName = getName(manifest.attributes())
                    println(deleteName)

                    // This branch has no ownership check, so every matching element is removed.
                    node.children().forEach { delete ->
                        delete as Node

                        if (delete.name() == manifest.name() && getName(delete.attributes()) == deleteName) {
                            println("remove node : ${deleteName}")
                            deleteNodeArr.add(delete)
                        }
                    }

                    if (deleteNodeArr.isNotEmpty()) {
                        deleteNodeArr.forEach { deleteNode -> node.remove(deleteNode) }
                    }
                }

                // Each non-manifest target is written immediately after its edits. The printer
                // preserves whitespace inside text.
                val writer = FileWriter(targetFile)
                val printer = XmlNodePrinter(PrintWriter(writer))
                printer.isPreserveWhitespace = true
                printer.print(targetXML)
                writer.close()

                deletedFileList.add(targetFile.getAbsolutePath())
            }
        }

        // A single write covers every AndroidManifest.xml config-file, so the manifest is saved
        // only after all elements have been processed.
        val writer = FileWriter(manifestFile)
        val printer = XmlNodePrinter(PrintWriter(writer))
        printer.isPreserveWhitespace = true
        printer.print(manifestXML)
        writer.close()

        return deletedFileList
    }

    /**
     * Drops moduleName from the owner list of one shared entry in the plugin config JSON. A
     * missing file is created, and Gson yields null for empty input, which falls back to three
     * empty arrays. node selects the array, and module selects the entry by its "name". The method
     * returns true only when the entry's "plugin" list becomes empty and the entry is removed.
     * Example: CAMERA owned by a and b, then removing a, returns false. A later call for b removes
     * the entry and returns true.
     */
    private fun pullConfigJson(node:String, module:String, moduleName: String, deletedFileList: ArrayList<String>?=null) : Boolean {
        println("#######################")
        println("pullConfigJson")

        val configFile = File(Directories.pluginConfigJsonPath)
        if (!configFile.exists()) {
            configFile.createNewFile()
        }

        var isModified : Boolean = false
        var isDeleteTarget : Boolean = false
        val allConfigJson = BufferedReader(FileReader(configFile))
        val configJson = allConfigJson.use { Gson().fromJson(it, ConfigJson::class.java) } ?: ConfigJson(JsonArray(), JsonArray(), JsonArray())

        val nodeJsonArr = when(node) {
            "permissions" -> configJson.permissions
            "dependencies" -> configJson.dependencies
            "gradle_plugin" -> configJson.gradle_plugin
            else -> null
        }

        nodeJsonArr?.let{
            // firstOrNull stops at the first entry whose "name" equals module. Entries after it
            // with the same name are not touched.
            val moduleJsonFiltered = nodeJsonArr.firstOrNull { it.asJsonObject.get("name").asString == module }

            moduleJsonFiltered?.run {
                val pluginArray = moduleJsonFiltered.asJsonObject.get("plugin").asJsonArray

                val pluginJsonFiltered = pluginArray.firstOrNull { it.asJsonObject.get("name").asString == moduleName }

                pluginJsonFiltered?.run {
                    val moduleNameJson = JsonObject()
                    moduleNameJson.addProperty("name", moduleName)

                    println("   ***   {$node}  {$moduleName}   {plugin} - {$moduleName} is exists. Deleting...   ***")
                    val jsArray = moduleJsonFiltered.asJsonObject.get("plugin").asJsonArray
                    // JsonArray.remove(JsonElement) uses equals, and JsonObject equality compares
                    // all members. This therefore removes only owner objects whose sole property
                    // is name.
                    jsArray.remove(moduleNameJson)

                    if (jsArray.size() == 0) {
                        nodeJsonArr.remove(moduleJsonFiltered)
                        isDeleteTarget = true
                    }
                    isModified = true
                }?: println("   ***   {$node}  {$module}  {plugin} does not include {$moduleName}. Ignore...   ***")
            }?: println("   ***   {$node}  {$module} is not exists. Ignore...   ***")
        }

        // The file is rewritten only when an owner was actually removed. An unknown node or an
        // unlisted plugin leaves it untouched and returns false.
        if (isModified) {
            val gson = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()

            val modified = gson.toJson(configJson)

            configFile.writeText(modified)

            if (deletedFileList != null) {
                deletedFileList.add(configFile.absolutePath)
            }
        }
        return isDeleteTarget
    }
    /**
     * Deletes www/plugins/<lower-cased plugin id>. The file listing is built before
     * deleteRecursively, which removes the directory and everything beneath it.
     */
    fun deleteJS(moduleName: String, moduleVersion : String, cyriviaPluginsDir : String) : ArrayList<String> {
        var deletedFileList : ArrayList<String> = arrayListOf()
        println("=============================")
        println("deleteJS")
        val pluginXML = Utility.getXMLParser().parse(cyriviaPluginsDir + "/" + moduleName + "/"+ moduleVersion + "/plugin.xml")
        val id = pluginXML?.attribute("id") as String
        val moduleDir = id.toLowerCase(Locale.getDefault())
        val deleteFile = File(Directories.wwwPluginsPath + File.separator + moduleDir)
        Utility.getFileListRecursively(deleteFile, deletedFileList)
        deleteFile.run {
            if(exists()) {
                deleteFile.deleteRecursively()
            }
        }
        return deletedFileList
    }
    /**
     * Removes this plugin's js-module registrations from www/cyrivia_plugins.js. It covers the
     * modules declared at the top of plugin.xml and those under the android element. Each removeJS
     * call rereads and rewrites the file, and the path is always returned.
     */
    fun pullJS(androidNode: Node?, moduleName: String, moduleVersion : String, cyriviaPluginsDir : String) : ArrayList<String> {
        var deletedFileList : ArrayList<String> = arrayListOf()

        println("=============================")
        println("pushJS")
        val gson = GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create()

        val pluginXML = Utility.getXMLParser().parse(cyriviaPluginsDir + "/" + moduleName + "/"+ moduleVersion + "/plugin.xml")
        val id = pluginXML.attribute("id") as String
        val version = pluginXML.attribute("version") as String

        // The lower-cased id is used for the plugins folder, while the original id forms module
        // ids and the metadata key.
        val pluginId = id.toLowerCase(Locale.getDefault())

        pluginXML.getAt(QName.valueOf("js-module"))?.forEach {
            it as Node
            removeJS(it, gson, pluginId, id, version)
        }

        androidNode?.getAt(QName.valueOf("js-module"))?.forEach {
            it as Node
            removeJS(it, gson, pluginId, id, version)
        }
        deletedFileList.add(Directories.wwwPath + File.separator + "cyrivia_plugins.js")

        return deletedFileList
    }
    /**
     * Edits the two marked sections of cyrivia_plugins.js. The module section is a JSON array with
     * a trailing two-character tail, and the metadata section is a JSON object keyed by plugin id.
     * Text outside the Division markers is copied through unchanged.
     */
    private fun removeJS(node : Node, gson: Gson, pluginId : String, id : String, version : String){
        val moduleJsonObj = HashMap<String, Any?>()

        val src = node.attribute("src") as String?
        val name = node.attribute("name") as String
        val file = "plugins" + "/" +  pluginId + "/" + src

        val clobberArr = ArrayList<String>()
        val mergeArr = ArrayList<String>()

        node.children().forEach { child ->

            child as Node
            val key =  child.name() as String
            when (key) {
                "clobbers" -> {
                    clobberArr.add(child.attribute("target") as String)
                    moduleJsonObj[key] = clobberArr.toString()
                    println(clobberArr.toString())

                }
                "merges" -> {
                    mergeArr.add(child.attribute("target") as String)
                    moduleJsonObj[key] = mergeArr.toString()
                }
                "runs" -> {
                    moduleJsonObj[key] = true
                }
                else->{
                    moduleJsonObj[key] = child.attribute("target") as String
                }
            }
        }

        moduleJsonObj["pluginId"] = pluginId
        moduleJsonObj["file"] = file
        moduleJsonObj["id"] = id + "." + name

        val jsFile = File(Directories.wwwPath + File.separator + "cyrivia_plugins.js")
        val jsStr : String = jsFile.readText().trim()

        val startModuleIndex = jsStr.indexOf(Division.startModuleStr)
        val endModuleIndex = jsStr.indexOf(Division.endModuleStr)

        // get string from plugins js file
        val startMJson = startModuleIndex + Division.startModuleStr.length
        val endMJson = endModuleIndex
        val moduleJsonStr = jsStr.substring(startMJson, endMJson)

        //modify string & update plugins js file
        var modifiedStr = moduleJsonStr
        if(src != null) {
            // The last two characters are dropped before parsing. When this method writes the
            // file, the section becomes "\n" + array + ";\n", so those two characters are the
            // ";\n".
            val jsonArr = JsonParser().parse(moduleJsonStr.substring(0, moduleJsonStr.length - 2)).asJsonArray
            val getDeleteObjArr = ArrayList<JsonElement>()

            jsonArr.forEach { jsonObj ->
                val moduleId= jsonObj.asJsonObject.get("id").asString;

                // Module ids take the form id + "." + name. With id "p" and name "Foo", every
                // entry whose id is "p.Foo" is removed. The entries are collected first so the
                // array is not changed while it is being iterated.
                if (moduleId == id + "." + name) {
                    getDeleteObjArr.add(jsonObj)
                }
            }

            getDeleteObjArr.forEach {deleteObj ->
                jsonArr.remove(deleteObj)
            }
            modifiedStr = gson.toJson(jsonArr)
        }

        // jsStr is already trimmed, so trimming again does not shift these indexes relative to the
        // substrings taken from jsStr.
        val startMetaIndex = jsStr.trim().indexOf(Division.startMetaStr)
        val endMetaIndex = jsStr.trim().indexOf(Division.endMetaStr)

        //get string from metadata
        val startMetaJson = startMetaIndex + Division.startMetaStr.length
        // The -2 drops the two characters written after the metadata object, so only the JSON
        // object is parsed.
        val endMetaJson = endMetaIndex -2
        val targetJsonStr = jsStr.substring(startMetaJson, endMetaJson)

        println(targetJsonStr)
        val meta = JsonParser().parse(targetJsonStr).asJsonObject
        // This removes the whole metadata entry for the plugin, keyed by the original, not
        // lower-cased, id.
        meta.remove(id)
        val metaJson = gson.toJson(meta)

        val modifiedjsStrTop = jsStr.substring(0, startModuleIndex + Division.startModuleStr.length)
        val modifiedjsStrMid = jsStr.substring(endModuleIndex,  startMetaIndex + Division.startMetaStr.length)
        val modifiedjsStrBottom = jsStr.substring(endMetaIndex,  jsStr.length)

        // Without src, modifiedStr is the original section, which already carries its newline and
        // tail. No separators are added, which keeps the section unchanged.
        val modifiedjsStr = if (src != null) modifiedjsStrTop + "\n" + modifiedStr + ";\n" + modifiedjsStrMid + "\n" + metaJson + ";\n" + modifiedjsStrBottom
        else modifiedjsStrTop + modifiedStr + modifiedjsStrMid + "\n" + metaJson + ";\n" + modifiedjsStrBottom
        jsFile.writeText(modifiedjsStr)
    }

    /**
     * Handles each dependencies element and rereads build.gradle every time, so earlier writes are
     * seen. It looks only at the text between the Gradle markers and sets isExists when a line
     * declares group:artifact equal to module. It then decrements ownership and removes the line
     * only when no owner remains. The file is rewritten and recorded even when nothing changed.
     */
    fun pullDependencies(androidNode: Node?, moduleName:String) : ArrayList<String>{
        var deletedFileList : ArrayList<String> = arrayListOf()
        println("=============================")
        println("pullDependencies")

        androidNode?.getAt(QName.valueOf("dependencies"))?.forEach {
            it as Node
            val module = it.attribute("module") as String
            val version = it.attribute("version") as String

            val buildFile = File(Directories.appModulePath + File.separator + "build.gradle")
            val buildFileContent = buildFile.readText().trim()

            val startModuleIndex = buildFileContent.indexOf(Division.startModuleGradleStr)
            val endModuleIndex = buildFileContent.indexOf(Division.endModuleGradleStr)

            val moduleStr = buildFileContent.substring(startModuleIndex + Division.startModuleGradleStr.length, endModuleIndex).trim()
            println("module String = ${moduleStr}")
            var isExists:Boolean = false

            moduleStr.split("\n").forEach { line ->

                try {
                    val dependencyStr = line.trim()
                    // The quote is chosen by the line's last character. A line ending in ' splits
                    // on single quotes, and anything else splits on double quotes.
                    val quoteChar = if (dependencyStr.endsWith("'")) "'" else "\""

                    // "implementation 'com.a:b:1.0'" gives "com.a:b". Lines without a quote or a
                    // colon throw IndexOutOfBoundsException and are skipped.
                    val parsedArray = dependencyStr.split(quoteChar)[1].split(":")
                    val dependencyModule: String = parsedArray[0] + ":" + parsedArray[1]

                    // Only two segments are compared, so module must be given as group:artifact
                    // with no version.
                    if(dependencyModule == module.trim()) {
                        isExists = true
                    }
                } catch (e:IndexOutOfBoundsException){
                    println("exclude :: ${it}")
                }
            }
            // Removes only the exact text "implementation 'module:version'" in single quotes. A
            // line whose version or quoting differs is left in place.
            var removeDependency: (Boolean) -> String = {deleteTarget ->
                if(deleteTarget) {
                    val v = "implementation \'" + module + ":" + version + "\'"
                    val modified = moduleStr.replace(v, "")
                    modified.trim()
                }
                else  moduleStr.trim()
            }

            val buildToBe = if(isExists) {
                // pullConfigJson runs only when the dependency line was found, so ownership is
                // decremented only for dependencies present in the build file.
                removeDependency(pullConfigJson("dependencies",module,moduleName, null))
            }
            else{
                moduleStr.trim()
            }

            val buildStrStart = buildFileContent.substring(0, startModuleIndex + Division.startModuleGradleStr.length)
            val buildStrEnd = buildFileContent.substring(endModuleIndex,  buildFileContent.length)

            // buildFileContent was trimmed, so leading and trailing whitespace of the whole file
            // is not written back.
            val modifiedDependency =  buildStrStart + "\n" + buildToBe + "\n" + buildStrEnd
            buildFile.writeText(modifiedDependency)
            deletedFileList.add(buildFile.getAbsolutePath())
        }
        return deletedFileList
    }
    /**
     * For each gradle_plugin element, ownership is decremented first, even when the build file
     * lacks the line. Only when no owner remains is every occurrence of "apply plugin: 'module'"
     * cut out, after which the whole file is trimmed and written.
     */
    fun pullGradlePlugin(androidNode: Node?, moduleName:String) : ArrayList<String>{
        var deletedFileList : ArrayList<String> = arrayListOf()

        println("=============================")
        println("pullGradlePlugin")

        androidNode?.getAt(QName.valueOf("gradle_plugin"))?.forEach {
            it as Node
            val module = it.attribute("module") as String

            val buildFile = File(Directories.appModulePath + File.separator + "build.gradle")
            val buildFileContent = buildFile.readText().trim()
            val moduleStr = "apply plugin: '${module}'"

            val deleteTarget = pullConfigJson("gradle_plugin",module,moduleName, null)

            if (deleteTarget) {
                if (buildFileContent.contains(moduleStr)) {
                    println("   ***   {$module} is exists. Deleting.... ***")
                    val modifiedDependency = buildFileContent.replace(moduleStr, "").trim()
                    buildFile.writeText(modifiedDependency)
                    deletedFileList.add(buildFile.getAbsolutePath())
                } else {
                    println("   ***   {$module} is not exists. Skip...   ***")
                }
            }
        }
        return deletedFileList
    }

    /**
     * Handles each nativeCode element, whose target is a path under srcJavaPath with any leading
     * "/" stripped. From its import and code children the last one wins, with kotlin-code used for
     * .kt targets and java-code otherwise. The method removes every occurrence of the import and
     * the first match of the code, with its argument list treated as a wildcard. The file is
     * recorded even when nothing matched.
     */
    fun pullNativeCode(androidNode: Node?) : ArrayList<String>{
        var deletedFileList : ArrayList<String> = arrayListOf()
        println("=============================")
        println("pullNativeCode")

        val nativeParamMap = HashMap<String, String>()

        androidNode?.getAt(QName.valueOf("native-param"))?.forEach {
            it as Node
            val children = it.children()

            children.forEach{
                it as Node
                val argName = it.name() as String
                val argValue = it.attribute("value") as String

                nativeParamMap[argName] = argValue
            }
        }

        androidNode?.getAt(QName.valueOf("nativeCode"))?.forEach {
            it as Node
            val target = it.attribute("target") as String

            val targetFile = File(Directories.srcJavaPath + File.separator + target.removePrefix("/"))

            var targetImport = ""
            var targetCode = ""

            it.getAt(QName.valueOf("import")).forEach{
                it as Node
                targetImport = it.attribute("code") as String
            }
            if (target.endsWith(".kt")) {
                it.getAt(QName.valueOf("kotlin-code")).forEach {it as Node
                    targetCode = it.attribute("code") as String
                }
            } else {
                it.getAt(QName.valueOf("java-code")).forEach {it as Node
                    targetCode = it.attribute("code") as String
                }
                // Java imports end with ";", so it is appended to make the removed text include
                // it. Kotlin imports are used as given.
                if (targetImport.isNotEmpty()) targetImport += ";"
            }

            var targetFileToBe = targetFile.readText(Charset.defaultCharset())

            // Java, Kt Data
            if(targetImport.length > 0){
                // The presence test uses the trimmed import, but replace removes every occurrence
                // of the untrimmed text.
                if(targetFileToBe.contains(targetImport.trim())){
                    targetFileToBe = targetFileToBe.replace(targetImport, "")
                }
            }

            // Puts a backslash before regex metacharacters and double quotes, so the code is first
            // matched literally. "Sdk.init(this)" becomes "Sdk\.init\(this\)".
            val checkStr : String = Regex("[\\\\\\[\\]{}()^$.|*+?\"]").replace(targetCode) { "\\" + it.value }
            val regex = Regex("\\(([^()]+)\\)")
            // Each innermost parenthesised group is replaced with "(.*\)", and the backslash
            // before it is kept. "Sdk\.init\(this\)" becomes "Sdk\.init\(.*\)", which matches
            // Sdk.init(...) with any arguments on the same line.
            val regStr = checkStr.trim().replace(regex, "\\(.*\\\\)")
            println("regEx Str = ${regStr}")

            val codeRegex = Regex(regStr.trim())
            // replaceFirst removes only the first match. Reading and writing both use the platform
            // default charset.
            val removedText = codeRegex.replaceFirst(targetFileToBe, "")

            targetFile.writeText(removedText, Charset.defaultCharset())
            deletedFileList.add(targetFile.getAbsolutePath())
        }
        return deletedFileList
    }

    /**
     * Returns the value of the last attribute, in map iteration order, whose key ends with "name",
     * or null when there is none. For example, {android:name=x} gives x. Keys and values are cast
     * to String, so any other type throws ClassCastException.
     */
    private fun getName( map : MutableMap<Any?, Any?>  ) : String?{
        var returnVal: String? = null

        map.entries.forEach { v ->
            val key = v.key as String
            val value = v.value as String
            if (key.endsWith("name")) {
                returnVal = value
            }
        }
        return returnVal
    }

    /**
     * Parses plugin.xml and scans its platform children. It returns the last one whose name is
     * "android", or null if there is none. Every androidNode parameter in this class expects this
     * result.
     */
    fun getAndroidNode(moduleName: String, moduleVersion : String, cyriviaPluginsDir : String) : Node? {
        var returnVal : Node? = null

        val pluginXML = Utility.getXMLParser().parse(cyriviaPluginsDir + "/" + moduleName + "/"+ moduleVersion + "/plugin.xml")
        (pluginXML?.get("platform") as NodeList).forEach {
            it as Node
            val name = (it.attribute("name") as String)
            if (name == "android") {
                println("filter value = ${it}")
                returnVal = it
            }
        }
        return returnVal
    }
    /**
     * Recursively removes the app module's build directory if it exists. Nothing is returned, so
     * it never appears in the deleted-path lists.
     */
    fun deleteBuildDir() {
        val buildDir = File(Directories.appModulePath + File.separator + "build")

        buildDir.run {
            if(buildDir.exists()) {
                buildDir.deleteRecursively()
            }
        }
    }
}
