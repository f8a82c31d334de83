/*
 * Runs the two packaging tasks for a few build types and checks, from the JSON printed between the
 * markers, where the package was collected. Each check also confirms that the named file exists
 * under that path in the project.
 */
import com.google.gson.JsonParser
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class BuildTasksTest {
    @BeforeEach
    fun copySample() = SampleProject.copyFresh()

    /** Runs the task and checks the printed block against the package it names under `<root>/<dir>/`. */
    private fun buildAndCollect(task: String, buildType: String, dir: String, fileName: String) {
        val output = SampleProject.gradle(task, "-P", "buildType=$buildType")
        val block = JsonParser.parseString(SampleProject.markerBlock(output)).asJsonObject
        val path = block["platform_build_file_path"].asString
        // For release the path must look like /APK/RELEASE/1.0.0_1_ followed by twelve digits.
        // Because uppercase() is applied, qaRelease becomes QARELEASE.
        assertTrue(path.matches(Regex("/$dir/${buildType.uppercase()}/1\\.0\\.0_1_\\d{12}")), path)
        assertEquals(fileName, block["platform_build_file_name"].asString)
        assertTrue(File(SampleProject.dir, "$path/$fileName").isFile)
    }

    @Test
    fun matrixAssembleBuildCollectsTheApkOfTheBuildTypeOrElseTheDebugOne() {
        buildAndCollect("matrixAssembleBuild", "release", "APK", "app-release.apk")
        // staging has no assemble task of its own, so the collected package is expected to be the
        // debug APK.
        buildAndCollect("matrixAssembleBuild", "staging", "APK", "app-debug.apk")
        buildAndCollect("matrixAssembleBuild", "qaRelease", "APK", "app-qaRelease.apk")
    }

    @Test
    fun matrixBundleBuildCollectsTheAab() {
        buildAndCollect("matrixBundleBuild", "release", "AAB", "app-release.aab")
    }
}
