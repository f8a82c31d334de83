/*
 * Applies a JSON configuration to an Android project from a Gradle task. A "packageName" entry
 * renames the source package and updates the manifest, and a "cyrivia" entry is written out as a
 * YAML config file. When renaming, the code walks the old package directory and rewrites the
 * package and import lines of each .kt or .java file. It then moves each file to the matching path
 * under the new package. The code rename reads the manifest's current package first, so it must
 * run before applyAndroidManifest overwrites that attribute.
 */
package cyrivia.etc

import com.google.gson.Gson
import com.google.gson.JsonObject
import groovy.util.XmlNodePrinter
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import org.gradle.api.DefaultTask
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer
import cyrivia.Directories
import cyrivia.gradle.plugin.utility.Utility

open class SetConfig : DefaultTask() {
    companion object {
        /**
         * Resolves against the working directory to <user.dir>/app/config/CyriViaConfig.yaml.
         */
        private val configFilePath =
            System.getProperty("user.dir") + File.separator + "app" + File.separator +
                    "config" + File.separator + "CyriViaConfig.yaml"

        /**
         * A null object or absent keys make this a no-op. When both keys are present, the package
         * rename runs before the YAML write.
         */
        fun applyConfig(jsonObject: JsonObject?) {
            if (jsonObject != null) {
                if (jsonObject.has("packageName")) {
                    val packageName = jsonObject.get("packageName").asString
                    applyPackageName(packageName)
                }
                if (jsonObject.has("cyrivia")) {
                    setCyriViaYamlConfig(jsonObject)
                }
            }
        }

        /**
         * Throws if profiles or active is missing. All profiles are validated before the file is
         * opened, so invalid input leaves any existing YAML untouched.
         */
        private fun setCyriViaYamlConfig(paramJsonObject: JsonObject) {
            val setConfigData = Gson().fromJson(paramJsonObject, SetConfigData::class.java)
            val cyrivia = setConfigData!!.cyrivia

            val profiles = cyrivia.profiles
            val active = cyrivia.active

            if (profiles == null || active == null) {
                throw IllegalArgumentException("Invalid argument. please check data params (profiles or active).")
            }

            for (key in profiles.keys) {
                val profile = profiles[key] as MutableMap<String, Any>
                try {
                    // Each profile must hold these as numeric strings, for example "21" becoming
                    // 21, so YAML emits numbers. A missing, non-string or non-numeric value
                    // throws.
                    profile["appVersionCode"] = (profile["appVersionCode"] as String).toInt()
                    profile["minSdkVersion"] = (profile["minSdkVersion"] as String).toInt()
                } catch (e: Exception) {
                    throw java.lang.IllegalArgumentException("Invalid argument. please check data params (appVersionCode or minSdkVersion).")
                }
            }

            // Opening the writer truncates the existing config file.
            val outputWriter = FileWriter(configFilePath)

            val options = DumperOptions()
            options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            options.defaultScalarStyle = DumperOptions.ScalarStyle.PLAIN
            options.indent = 2
            options.isPrettyFlow = true
            options.splitLines = true
            options.isAllowReadOnlyProperties = true

            val representer = Representer()

            // Dump the root object as a plain map instead of a tagged class
            representer.addClassTag(SetConfigData::class.java, Tag.MAP)

            val yaml = Yaml(representer, options)

            // use closes the writer even if dumping throws.
            outputWriter.use { yaml.dump(setConfigData, it) }
        }

        private fun applyPackageName(packageName: String) {
            applyCodePackageName(packageName)
            applyAndroidManifest(packageName)
        }

        private fun applyCodePackageName(packageName: String) {
            val manifestFile = File("${Directories.srcHomePath}${File.separator}AndroidManifest.xml")
            val manifestNode = Utility.getXMLParser().parse(manifestFile)

            // If the requested name equals the current one, no source file is touched.
            val asIsPackageName = manifestNode.attribute("package") as String

            if (packageName != asIsPackageName) {
                // Dots become path separators, so com.a.b maps to srcJavaPath/com/a/b.
                val asIsPackageDir = File("${Directories.srcJavaPath}${File.separator}${asIsPackageName.replace(".", File.separator)}")
                processPackageName(asIsPackageDir, packageName, asIsPackageName)
            }
        }

        private fun processPackageName(directory: File, packageName: String, asIsPackageName: String) {
            // Recurses into subdirectories and rewrites only .kt and .java files. If the directory
            // is missing, listFiles returns null and nothing happens.
            directory.listFiles()?.forEach { childFile ->
                if (childFile.isDirectory) {
                    processPackageName(childFile, packageName, asIsPackageName)
                } else if (childFile.name.endsWith(".kt") || childFile.name.endsWith(".java")) {
                    replacePackageName(childFile, packageName, asIsPackageName)
                    replaceImport(childFile, packageName, asIsPackageName)
                    moveToPackageDir(childFile, packageName, asIsPackageName)
                }
            }
        }

        private fun replacePackageName(originFile: File, packageName: String, asIsPackageName: String) {
            // For a file in srcJavaPath/com/a/b/ui with old package com.a.b, this yields "/ui".
            // That becomes ".ui", giving "package new.pkg.ui".
            val targetPackagePostFix = originFile.parentFile.absolutePath.removePrefix("${Directories.srcJavaPath}${File.separator}").removePrefix(asIsPackageName.replace(".", File.separator))
            val fileContents = originFile.readText()
            // Without DOTALL the group stops at the line end, and replaceFirst changes only the
            // first package line. Java files get a trailing semicolon.
            val regStr = "package\\s(.*)".toRegex()
            val toBeStr = if(originFile.name.endsWith(".kt")) {
                "package ${packageName}${targetPackagePostFix.replace(File.separator, ".")}"
            } else {
                "package ${packageName}${targetPackagePostFix.replace(File.separator, ".")};"
            }
            originFile.writeText(regStr.replaceFirst(fileContents, toBeStr))
        }

        private fun replaceImport(originFile: File, packageName: String, asIsPackageName: String) {
            val fileContents = originFile.readText()
            // Replaces the old prefix in every matching import, so sub-package suffixes are kept.
            val regStr = "import\\s${asIsPackageName}".toRegex()
            val toBeStr = "import ${packageName}"
            originFile.writeText(regStr.replace(fileContents, toBeStr))
        }

        private fun moveToPackageDir(originFile: File, packageName: String, asIsPackageName: String) {
            val originFilePath = originFile.absolutePath.removePrefix("${Directories.srcJavaPath}${File.separator}")
            // Swaps the old package path segment for the new one inside the file's relative path.
            val targetFilePath = "${Directories.srcJavaPath}${File.separator}${originFilePath.replace(asIsPackageName.replace(".", File.separator), packageName.replace(".", File.separator))}"
            val targetFile = originFile.copyTo(File(targetFilePath), overwrite = true)
            // The original is deleted only after the copy exists.
            if(targetFile.exists()) {
                originFile.delete()
            }
        }

        private fun applyAndroidManifest(packageName: String) {
            val manifestFile = File("${Directories.srcHomePath}${File.separator}AndroidManifest.xml")
            val manifestNode = Utility.getXMLParser().parse(manifestFile)
            // The attribute is changed in the parsed tree, and the whole manifest is then
            // reprinted over the file. Closing the writer flushes the output.
            manifestNode.attributes().replace("package", packageName)
            val manifestWriter = FileWriter(manifestFile)
            val manifestPrinter = XmlNodePrinter(PrintWriter(manifestWriter))
            manifestPrinter.isPreserveWhitespace = true
            manifestPrinter.print(manifestNode)
            manifestWriter.close()
        }
    }
}
