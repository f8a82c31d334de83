/*
 * Generates the scaffold for a plugin as files under
 * Directories.cyriviaPluginsDir/<moduleName>/1.0.0: a plugin.xml descriptor, a JavaScript module
 * in www and a Kotlin plugin class in src/android. Each public generator takes the same module
 * name and dotted class path. getClassInfo splits the class path into a directory path, a simple
 * class name and a package, and generateModuleName turns the module name into the JavaScript
 * identifier. The three generators share no state and need no order of calls. Each one creates its
 * parent directories and then writes over any existing file.
 */
package cyrivia.plugin

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.gradle.api.DefaultTask
import org.w3c.dom.Document
import org.w3c.dom.Element

import cyrivia.Directories

open class CreatePlugin : DefaultTask() {
    /**
     * Assembles the descriptor in DOM form and serialises it with indentation. For moduleName
     * "my-echo" and classPath "com.ex.Echo", the js-module src becomes "www/myecho.js", the
     * feature is named "Echo", the source-file src becomes "src/android/com/ex/Echo.kt" and
     * target-dir becomes "src/com/ex".
     */
    fun generateXML(moduleName: String, classPath: String) {
        val generatedModuleName: String = generateModuleName(moduleName)
        val classInfo: Triple<String, String, String> = getClassInfo(classPath)
        val docBuilder: DocumentBuilder =
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val doc: Document = docBuilder.newDocument()
        val rootElement: Element = doc.createElement("plugin")
        rootElement.setAttribute("id", moduleName)
        rootElement.setAttribute("version", "1.0.0")
        val name = doc.createElement("name")
        name.appendChild(doc.createTextNode(moduleName))
        rootElement.appendChild(name)

        val description = doc.createElement("description")
        description.appendChild(doc.createTextNode("$moduleName Plugin"))
        rootElement.appendChild(description)

        val platform = doc.createElement("platform")
        platform.setAttribute("name", "android")

        val jsModule = doc.createElement("js-module")
        jsModule.setAttribute("src", "www${File.separator}$generatedModuleName.js")
        jsModule.setAttribute("name", generatedModuleName)

        val clobbers = doc.createElement("clobbers")
        clobbers.setAttribute("target", generatedModuleName)
        jsModule.appendChild(clobbers)

        platform.appendChild(jsModule)
        rootElement.appendChild(platform)
        val configFile = doc.createElement("config-file")
        configFile.setAttribute("target", "PluginConfig.yaml")
        val feature = doc.createElement("feature")
        // The feature name is the simple class name, the same service name that the generated
        // JavaScript passes to exec.
        feature.setAttribute("name", classInfo.second)
        val param = doc.createElement("param")
        param.setAttribute("name", "android-package")
        param.setAttribute("value", classPath)
        feature.appendChild(param)
        configFile.appendChild(feature)
        platform.appendChild(configFile)
        val sourceFile = doc.createElement("source-file")
        sourceFile.setAttribute(
            "src",
            "src${File.separator}android${File.separator}${classInfo.first}${File.separator}${classInfo.second}.kt"
        )
        sourceFile.setAttribute("target-dir", "src${File.separator}${classInfo.first}")
        platform.appendChild(sourceFile)
        rootElement.appendChild(platform)



        doc.appendChild(rootElement)
        val transformer: Transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        // The JDK's built-in transformer reads this property for the indent width;
        // OutputKeys.INDENT alone does not set a width.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        val source = DOMSource(doc)
        // Despite its name, this is the plugin.xml file itself; its parent must exist before
        // transform can open it.
        val destDir =
            File("${Directories.cyriviaPluginsDir}${File.separator}$moduleName${File.separator}1.0.0${File.separator}plugin.xml")
        destDir.parentFile.mkdirs()
        val result = StreamResult(destDir)

        transformer.transform(source, result)
    }

    /**
     * Writes a module that exports one echo function; it forwards to exec with the simple class
     * name as the service and "echo" as the action, which the generated class handles.
     */
    fun generateJS(moduleName: String, classPath: String) {
        val generatedModuleName: String = generateModuleName(moduleName)
        // Unlike the Kotlin template, this string is not trimmed, so the written file begins and
        // ends with blank lines.
        val js = """
var ${generatedModuleName}Export = {};

var exec = require('cyrivia/exec');

${generatedModuleName}Export.echo = function (callback, data){
    exec(callback,"${getClassInfo(classPath).second}","echo", data);
}

module.exports = ${generatedModuleName}Export;

"""
        val destFile = File(
            "${Directories.cyriviaPluginsDir}${File.separator}$moduleName${File.separator}1.0.0${File.separator}www${File.separator}",
            "$generatedModuleName.js"
        )
        destFile.parentFile.mkdirs()
        destFile.writeText(js)
    }

    /**
     * Writes a class in the derived package that extends CyriViaPlugin; execute returns true for
     * every action, and only "echo" sends rawArgs back through callbackContext.success.
     */
    fun generateClass(moduleName: String, classPath: String) {
        val classInfo: Triple<String, String, String> = getClassInfo(classPath)
        // trimIndent strips the shared indentation and the blank first and last lines, so the file
        // starts at the package line.
        val kt = """
package ${classInfo.third}

import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.view.core.CallbackContext

class ${classInfo.second} : CyriViaPlugin(){
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        when (action){
            "echo" -> {
                callbackContext.success(rawArgs)
            }
        }
        return true
    }
}
        """.trimIndent()
        val destFile = File(
            "${Directories.cyriviaPluginsDir}${File.separator}$moduleName${File.separator}1.0.0${File.separator}src${File.separator}android${File.separator}${classInfo.first}",
            "${classInfo.second}.kt"
        )
        destFile.parentFile.mkdirs()
        destFile.writeText(kt)
    }

    /**
     * For "com.ex.Echo" the result is ("com/ex", "Echo", "com.ex"); for a path with no dot the
     * loop runs zero times, which gives ("", "Echo", "").
     */
    private fun getClassInfo(classPath: String): Triple<String, String, String> {
        val classArray: List<String> = classPath.split(".")
        var classDestDir: String = ""
        var classPackage: String = ""
        for (it in classArray.subList(0, classArray.size - 1)) {
            classDestDir += it + File.separator
            classPackage += it + "."
        }
        // The loop adds a separator after every segment, so the trailing one is removed here.
        classDestDir = classDestDir.removeSuffix(File.separator)
        classPackage = classPackage.removeSuffix(".")
        val className: String = classArray.last()

        return Triple(classDestDir, className, classPackage)
    }

    // Drops the hyphens from the module name
    private fun generateModuleName(moduleName: String): String {
        // For "my-echo-plugin", split gives ["my", "echo", "plugin"], which is joined as
        // "myechoplugin"; names without a hyphen are returned unchanged.
        val generatedModuleName: String =
            if (moduleName.indexOf("-") > -1) {
                val temp: List<String> = moduleName.split("-")
                var tempModuleName: String = temp[0]
                for (i in 1 until temp.size) {
                    tempModuleName += temp[i]
                }
                tempModuleName
            } else {
                moduleName
            }
        return generatedModuleName
    }
}
