/*
 * Exercises SetConfig, GetConfig, AddPlugin and CreatePlugin on a fresh sample app. It checks what
 * they leave behind: the moved package sources, the manifest package, CyriViaConfig.yaml, and the
 * plugin lists that GetConfig prints between markers. profiles builds the cyrivia JSON that
 * SetConfig takes, and only live's appVersionCode varies, so one test can pass a number and
 * another a non-number.
 */
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ConfigTasksTest {
    private val configYaml = File(SampleProject.app, "config/CyriViaConfig.yaml")

    @BeforeEach
    fun copySample() = SampleProject.copyFresh()

    /**
     * For example, profiles("4") gives live an appVersionCode of "4". Every value is a JSON
     * string, yet the expected YAML below shows the numbers unquoted.
     */
    private fun profiles(appVersionCode: String) =
        """{"active":"live","profiles":{"qa":{"appName":"A","appVersion":"2.0.0","appVersionCode":"3","minSdkVersion":"24"},""" +
            """"live":{"appName":"A","appVersion":"2.1.0","appVersionCode":"$appVersionCode","minSdkVersion":"26"}}}"""

    @Test
    fun setConfigMovesThePackageAndRewritesTheProfiles() {
        // The data property carries packageName and cyrivia together, so one run both moves the
        // sources and rewrites the profiles.
        SampleProject.gradle("SetConfig", "-P", """data={"packageName":"org.demo.app","cyrivia":${profiles("4")}}""")

        val java = File(SampleProject.app, "src/main/java")
        val activity = File(java, "org/demo/app/MainActivity.kt").readText()
        // The newlines on both sides make this match a whole line, so a line such as package
        // org.demo.app.util would not satisfy it.
        assertTrue(activity.contains("\npackage org.demo.app\n"))
        assertTrue(activity.contains("import org.demo.app.util.Greeting"))
        assertTrue(File(java, "org/demo/app/util/Greeting.kt").readText().contains("package org.demo.app.util\n"))
        // The file must be gone from the old package folder, meaning the sources were moved, not
        // copied.
        assertFalse(File(java, "com/example/sample/MainActivity.kt").exists())
        assertTrue(File(SampleProject.app, "src/main/AndroidManifest.xml").readText().contains("package=\"org.demo.app\""))

        // Compares the whole file: two-space indentation, and keys in the order the JSON gave
        // them, with qa before live.
        assertEquals(
            "cyrivia:\n  active: live\n  profiles:\n    qa:\n      appName: A\n      appVersion: 2.0.0\n" +
                "      appVersionCode: 3\n      minSdkVersion: 24\n    live:\n      appName: A\n" +
                "      appVersion: 2.1.0\n      appVersionCode: 4\n      minSdkVersion: 26\n",
            configYaml.readText()
        )
        // The names come back capitalized and joined by a comma and space, in the order they
        // appear in the file.
        assertEquals("Qa, Live", SampleProject.markerBlock(SampleProject.gradle("getAllProfiles")))
    }

    @Test
    fun setConfigLeavesTheConfigAsItWasWhenAVersionCodeIsNotANumber() {
        val before = configYaml.readText()
        // Passing "x" as appVersionCode must throw this exact message.
        val error = assertThrows(IllegalArgumentException::class.java) {
            SampleProject.gradle("SetConfig", "-P", """data={"cyrivia":${profiles("x")}}""")
        }
        assertEquals("Invalid argument. please check data params (appVersionCode or minSdkVersion).", error.message)
        // The text is unchanged afterwards, so nothing was written before the bad value was found.
        assertEquals(before, configYaml.readText())
    }

    /**
     * Parses the JSON that GetConfig prints between the markers.
     */
    private fun getConfig(): JsonObject =
        JsonParser.parseString(SampleProject.markerBlock(SampleProject.gradle("GetConfig"))).asJsonObject

    @Test
    fun getConfigListsAvailableAndInstalledPluginsAndTheConfig() {
        val before = getConfig()
        // The fresh sample has nothing installed. Its one available plugin lists its versions as
        // an array.
        assertEquals(0, before["installedPlugin"].asJsonArray.size())
        assertEquals(
            JsonParser.parseString("""[{"module":"cyrivia-plugin-toast","version":["1.0.0"],"type":"ui","name":"Toast"}]"""),
            before["availablePlugin"]
        )
        // The config part keeps the YAML's shape: dev is active, and prod's version code reads as
        // the number 2.
        val config = before["getConfig"].asJsonObject["cyrivia"].asJsonObject
        assertEquals("dev", config["active"].asString)
        assertEquals(2, config["profiles"].asJsonObject["prod"].asJsonObject["appVersionCode"].asInt)

        SampleProject.gradle("AddPlugin", "-P", "moduleName=cyrivia-plugin-toast")
        val after = getConfig()
        // Once installed, the plugin is listed with one version as a plain string, and it leaves
        // availablePlugin.
        assertEquals(
            JsonParser.parseString("""[{"module":"cyrivia-plugin-toast","version":"1.0.0","name":"Toast","type":"ui"}]"""),
            after["installedPlugin"]
        )
        assertEquals(0, after["availablePlugin"].asJsonArray.size())
    }

    @Test
    fun getConfigListsAnInstalledPluginWithoutATypeAsCreatePluginMakesIt() {
        // A plugin made by CreatePlugin has no type. GetConfig then lists it with its module name
        // as its name.
        SampleProject.gradle("CreatePlugin", "-P", """data={"moduleName":"cyrivia-plugin-echo","className":"cyrivia.echo.Echo"}""")
        SampleProject.gradle("AddPlugin", "-P", "moduleName=cyrivia-plugin-echo")
        assertEquals(
            JsonParser.parseString("""[{"module":"cyrivia-plugin-echo","version":"1.0.0","name":"cyrivia-plugin-echo"}]"""),
            getConfig()["installedPlugin"]
        )
    }
}
