/*
 * Installs and removes plugins from the project's plugins folder with AddPlugin, RemovePlugin and
 * CreatePlugin, then checks each place they touch. Those places are the copied sources and
 * resources, the manifest, build.gradle, MainActivity, PluginConfig.yaml, license.html, the module
 * and metadata sections of cyrivia_plugins.js, and the reference lists in
 * plugins/pluginConfig.json. snapshot reduces the app tree to content that does not depend on
 * layout, so a removal can be compared with the state before the add. Several tests first write
 * plugin folders or config files of their own to reach cases the toast plugin does not cover.
 */
import com.google.gson.JsonParser
import groovy.util.Node
import groovy.util.XmlParser
import java.io.File
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.yaml.snakeyaml.Yaml

class PluginTasksTest {
    private val module = "cyrivia-plugin-toast"

    @BeforeEach
    fun copySample() = SampleProject.copyFresh()

    @Test
    fun addAndRemovePluginWithVcsPushCommitAndPushEveryChangedFile() {
        // The remote has to exist before the tasks run, because vcsPush makes them commit and push
        // in destDir.
        val remote = SampleProject.initGitWithBareRemote()
        val vcs = arrayOf("-P", "vcsPush=true", "-P", "destDir=${SampleProject.dir.path}")
        val js = "app/src/main/assets/www/plugins/$module/www/toast.js"
        val source = "app/src/main/java/cyrivia/toast/Toast.kt"

        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module", *vcs)
        // Reading the remote rather than the working copy shows that the add was pushed, not only
        // committed.
        val (addMessage, addedTree) = SampleProject.lastCommit(remote)
        assertEquals("$module is Added.", addMessage)
        assertTrue(addedTree.containsAll(listOf(js, source)))

        SampleProject.gradle("RemovePlugin", "-P", "moduleName=$module", *vcs)
        val (removeMessage, removedTree) = SampleProject.lastCommit(remote)
        assertEquals("$module is Removed.", removeMessage)
        // After removal, the pushed tree must no longer hold the plugin's JS or Kotlin source.
        assertFalse(removedTree.contains(js))
        assertFalse(removedTree.contains(source))
    }

    private fun file(path: String) = File(SampleProject.dir, path)

    /**
     * pluginConfig.json holds one list per node (permissions, dependencies, gradle_plugin), and
     * each entry names the plugins that use it.
     */
    private fun pluginConfigJson() = JsonParser.parseString(file("plugins/pluginConfig.json").readText()).asJsonObject

    /** The part of cyrivia_plugins.js between two markers, less the `;` that ends it. */
    private fun pluginsJs(top: String, bottom: String) = JsonParser.parseString(
        file("app/src/main/assets/www/cyrivia_plugins.js").readText()
            .substringAfter(top).substringBefore(bottom).trim().removeSuffix(";")
    )

    @Test
    fun createPluginWritesThePluginSkeletonAndNeedsJsonData() {
        // data must be JSON holding moduleName and className.
        SampleProject.gradle("CreatePlugin", "-P", """data={"moduleName":"cyrivia-plugin-echo","className":"cyrivia.echo.Echo"}""")

        // A new plugin is created under the version folder 1.0.0.
        val root = "plugins/cyrivia-plugin-echo/1.0.0"
        val xml = XmlParser(false, false).parse(file("$root/plugin.xml"))
        assertEquals("cyrivia-plugin-echo", xml.attribute("id"))
        assertEquals("1.0.0", xml.attribute("version"))
        // Takes the first param element anywhere in plugin.xml, however deeply it is nested.
        val param = xml.depthFirst().map { it as Node }.first { it.name() == "param" }
        assertEquals(mapOf("name" to "android-package", "value" to "cyrivia.echo.Echo"), param.attributes())
        // The JS file is named after the module with its dashes dropped, so cyrivia-plugin-echo
        // becomes cyriviapluginecho.js. The exec call uses the class's simple name Echo and the
        // action echo.
        assertTrue(file("$root/www/cyriviapluginecho.js").readText().contains("exec(callback,\"Echo\",\"echo\", data);"))
        // The Kotlin source path follows className: cyrivia.echo.Echo becomes
        // src/android/cyrivia/echo/Echo.kt.
        val echo = file("$root/src/android/cyrivia/echo/Echo.kt").readText()
        assertTrue(echo.startsWith("package cyrivia.echo\n"))
        assertTrue(echo.contains("class Echo : CyriViaPlugin()"))

        // Non-JSON data only prints a message. The listing below shows that no new plugin folder
        // was made.
        val output = SampleProject.gradle("CreatePlugin", "-P", "data=cyrivia-plugin-other")
        assertTrue(output.contains("Parameter is not valid."))
        assertEquals(listOf("cyrivia-plugin-echo", module), file("plugins").list()!!.filter { it != "pluginConfig.json" }.sorted())
    }

    @Test
    fun addPluginInstallsEveryPartOfThePlugin() {
        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module")

        assertTrue(file("app/src/main/java/cyrivia/toast/Toast.kt").isFile)
        assertTrue(file("app/src/main/res/xml/toast_paths.xml").isFile)
        assertTrue(file("app/src/main/res/values/toast_strings.xml").isFile)
        assertTrue(file("app/libs/toast-helper.jar").isFile)
        // The plugin's license text is added to the app's license page.
        assertTrue(file("app/src/main/assets/www/license.html").readText().contains("Toast plugin - MIT License"))
        assertEquals(
            mapOf("plugins" to listOf(mapOf("name" to "Toast", "onLoad" to true, "pluginClass" to "cyrivia.toast.Toast"))),
            Yaml().load<Any>(file("app/config/PluginConfig.yaml").readText())
        )
        // INTERNET comes from the sample manifest, and VIBRATE is added after it.
        assertEquals(listOf("android.permission.INTERNET", "android.permission.VIBRATE"), permissions())
        // The copied JS is wrapped in cyrivia.define under the id module.toast.
        assertTrue(
            file("app/src/main/assets/www/plugins/$module/www/toast.js").readText()
                .startsWith("cyrivia.define(\"$module.toast\", function(require, exports, module) {\n// JavaScript side")
        )
        assertEquals(
            JsonParser.parseString(
                """{"clobbers":["cyrivia.toast"],"file":"plugins/$module/www/toast.js","pluginId":"$module","id":"$module.toast"}"""
            ),
            pluginsJs("// TOP OF MODULE", "// BOTTOM OF MODULE").asJsonArray[1]
        )
        assertEquals("1.0.0", pluginsJs("// TOP OF METADATA", "// BOTTOM OF METADATA").asJsonObject[module].asString)
        val build = file("app/build.gradle").readText()
        // The Gradle plugin line goes at the top of build.gradle. The dependency goes just above
        // the //BOTTOM OF DEPENDENCIES marker.
        assertTrue(build.startsWith("apply plugin: 'kotlin-parcelize'\n"))
        assertTrue(build.contains("implementation 'androidx.core:core-ktx:1.12.0'\n//BOTTOM OF DEPENDENCIES"))
        val activity = file("app/src/main/java/com/example/sample/MainActivity.kt").readText()
        assertTrue(activity.contains("\nimport cyrivia.toast.Toast\n"))
        // The plugin's init call follows the .build() call after a blank line, and an import for
        // the plugin class is added.
        assertTrue(activity.contains(".build()\n\nToast.init(\"3000\")"))
        val references = pluginConfigJson()
        // Each of the three nodes must record its new name with the toast module as its only user.
        for ((node, name) in listOf("permissions" to "android.permission.VIBRATE", "dependencies" to "androidx.core:core-ktx", "gradle_plugin" to "kotlin-parcelize")) {
            assertEquals(JsonParser.parseString("""[{"name":"$name","plugin":[{"name":"$module"}]}]"""), references[node], node)
        }

        // With no moduleName the task throws this message. lastOutput still holds the usage line
        // it printed before failing.
        val error = assertThrows(GradleException::class.java) { SampleProject.gradle("AddPlugin") }
        assertEquals("Invalid argument. (moduleName is empty)", error.message)
        assertTrue(SampleProject.lastOutput.contains("## gradle AddPlugin -P moduleName=\$args(Module Name)"))
    }

    /** Every file of the app and the plugin references, as content that does not depend on how it is laid out. */
    private fun snapshot(): Map<String, String> =
        (SampleProject.app.walk().filter { it.isFile } + file("plugins/pluginConfig.json")).associate {
            it.relativeTo(SampleProject.dir).path to when (it.extension) {
                "xml" -> XmlParser(false, false).parse(it).toString()
                "yaml" -> Yaml().load<Any>(it.readText()).toString()
                "jar" -> it.length().toString()
                else -> it.readText().filterNot(Char::isWhitespace)
            }
        }

    @Test
    fun removePluginUndoesAddPlugin() {
        // Adding and then removing must give back the same snapshot, so any left-over file or edit
        // makes the maps differ.
        val before = snapshot()
        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module")
        SampleProject.gradle("RemovePlugin", "-P", "moduleName=$module")
        assertEquals(before, snapshot())

        // Removing a plugin that was never added prints a message instead of failing.
        val output = SampleProject.gradle("RemovePlugin", "-P", "moduleName=cyrivia-plugin-echo")
        assertTrue(output.contains("## cyrivia-plugin-echo is not added in your project."))
    }

    @Test
    fun removePluginUndoesUnnamedManifestNodesBareJsModulesAndJavaCodeOnAnEmptyModuleList() {
        // Leaves an empty module array between the markers, so the add starts from a list with no
        // modules.
        val js = file("app/src/main/assets/www/cyrivia_plugins.js")
        js.writeText(js.readText().substringBefore("// TOP OF MODULE") + "// TOP OF MODULE\n[];\n// BOTTOM OF MODULE" + js.readText().substringAfter("// BOTTOM OF MODULE"))
        // Replaces SampleApplication.java with a class holding a .build(); call, which is the
        // nativeCode target of the plugin written below.
        file("app/src/main/java/com/example/sample/SampleApplication.java").writeText(
            "package com.example.sample;\n\nclass SampleApplication {\n    void onCreate() {\n        new CyriViaImpl.Builder(this).build();\n    }\n}\n"
        )
        // This plugin reuses toast's www folder. Its plugin.xml has one js-module with a runs
        // child, one bare js-module, config-files whose parents are /manifest and application, and
        // Java code for SampleApplication.
        val edge = file("plugins/cyrivia-plugin-edge/1.0.0")
        file("plugins/$module/1.0.0/www").copyRecursively(File(edge, "www"))
        File(edge, "plugin.xml").writeText(
            """<plugin id="cyrivia-plugin-edge" version="1.0.0"><name>Edge</name>
            <js-module src="www/toast.js" name="runner"><runs /></js-module>
            <js-module src="www/toast.js" name="bare" />
            <platform name="android">
                <config-file target="AndroidManifest.xml" parent="/manifest"><supports-screens android:anyDensity="true" /></config-file>
                <config-file target="AndroidManifest.xml" parent="application"><service android:name=".EdgeService" /></config-file>
                <nativeCode target="com/example/sample/SampleApplication.java"><java-code code="Edge.init();" /></nativeCode>
            </platform></plugin>"""
        )
        val before = snapshot()

        SampleProject.gradle("AddPlugin", "-P", "moduleName=cyrivia-plugin-edge")
        val ids = pluginsJs("// TOP OF MODULE", "// BOTTOM OF MODULE").asJsonArray.map { it.asJsonObject["id"].asString }
        // The ids come out in the order of the js-modules in plugin.xml, named by module and
        // js-module name.
        assertEquals(listOf("cyrivia-plugin-edge.runner", "cyrivia-plugin-edge.bare"), ids)
        val manifest = XmlParser(false, false).parse(file("app/src/main/AndroidManifest.xml")).children().map { (it as Node).name() }
        // supports-screens is appended at the end of the manifest, while the service goes inside
        // application and adds no top-level node.
        assertEquals(listOf("uses-permission", "application", "supports-screens"), manifest)
        assertTrue(file("app/src/main/java/com/example/sample/SampleApplication.java").readText().contains(".build();\n\nEdge.init();"))

        SampleProject.gradle("RemovePlugin", "-P", "moduleName=cyrivia-plugin-edge")
        // The removal must undo all of these, back to the edited state captured before the add.
        assertEquals(before, snapshot())
    }

    @Test
    fun addAndRemovePluginWithoutALicensePageOrPluginReferences() {
        val license = file("app/src/main/assets/www/license.html")
        // Both files are deleted before the add, so the add has to create them.
        license.delete()
        file("plugins/pluginConfig.json").delete()
        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module")
        assertTrue(license.readText().contains("Toast plugin - MIT License"))
        assertEquals(JsonParser.parseString("""[{"name":"androidx.core:core-ktx","plugin":[{"name":"$module"}]}]"""), pluginConfigJson()["dependencies"])

        // pluginConfig.json is deleted again before the removal. Even so, the license text and the
        // plugin's source must still go.
        file("plugins/pluginConfig.json").delete()
        SampleProject.gradle("RemovePlugin", "-P", "moduleName=$module")
        assertFalse(license.readText().contains("Toast plugin"))
        assertFalse(file("app/src/main/java/cyrivia/toast/Toast.kt").exists())
    }

    private fun permissions() = XmlParser(false, false).parse(file("app/src/main/AndroidManifest.xml")).children()
        .map { it as Node }.filter { it.name() == "uses-permission" }.map { it.attribute("android:name") }

    @Test
    fun addPluginTakesTheGivenVersionElseTheNewestVersionFolder() {
        // Copies version 1.0.0 as 1.9.0 and 1.10.0 and rewrites the version attribute in each
        // copy's plugin.xml.
        val plugin = file("plugins/$module")
        for (version in listOf("1.9.0", "1.10.0")) {
            File(plugin, "1.0.0").copyRecursively(File(plugin, version))
            val xml = File(plugin, "$version/plugin.xml")
            xml.writeText(xml.readText().replace("version=\"1.0.0\"", "version=\"$version\""))
        }
        val metadata = { pluginsJs("// TOP OF METADATA", "// BOTTOM OF METADATA").asJsonObject[module].asString }

        // A version given after @ is used as it is.
        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module@1.9.0")
        assertEquals("1.9.0", metadata())
        // Without a version, 1.10.0 must win over 1.9.0, so versions are compared by number.
        // Compared as text, 1.9.0 would sort last.
        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module")
        assertEquals("1.10.0", metadata())
    }

    @Test
    fun addPluginTwiceLeavesOnePermissionAndOneDependency() {
        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module")
        // A second add of the same plugin must not repeat the permission or the dependency.
        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module")
        assertEquals(listOf("android.permission.INTERNET", "android.permission.VIBRATE"), permissions())
        assertEquals(1, Regex("androidx\\.core:core-ktx").findAll(file("app/build.gradle").readText()).count())
    }

    @Test
    fun removePluginKeepsAPermissionThatAnotherPluginStillNeeds() {
        // A reference file saying another plugin already uses VIBRATE. Toast's removal must
        // therefore keep that permission.
        file("plugins/pluginConfig.json").writeText(
            """{"permissions":[{"name":"android.permission.VIBRATE","plugin":[{"name":"cyrivia-plugin-haptics"}]}],"dependencies":[],"gradle_plugin":[]}"""
        )
        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module")
        SampleProject.gradle("RemovePlugin", "-P", "moduleName=$module")
        assertEquals(listOf("android.permission.INTERNET", "android.permission.VIBRATE"), permissions())
        // The reference list ends as it began, with only the other plugin named.
        assertEquals(
            JsonParser.parseString("""[{"name":"android.permission.VIBRATE","plugin":[{"name":"cyrivia-plugin-haptics"}]}]"""),
            pluginConfigJson()["permissions"]
        )
    }
}
