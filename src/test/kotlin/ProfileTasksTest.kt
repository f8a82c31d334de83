/*
 * Checks the profile tasks, and the checks the plugin makes on CyriViaConfig.yaml when it is
 * applied, on a sample whose profiles are dev and prod with dev active.
 */
import java.io.File
import java.io.FileNotFoundException
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ProfileTasksTest {
    private val configYaml = File(SampleProject.app, "config/CyriViaConfig.yaml")

    @BeforeEach
    fun copySample() = SampleProject.copyFresh()

    @Test
    fun getAllProfilesPrintsTheProfileNames() {
        val output = SampleProject.gradle("getAllProfiles")
        // The names are capitalized and joined in the order the file lists them.
        assertEquals("Dev, Prod", SampleProject.markerBlock(output))
    }

    @Test
    fun setActiveProfileSetsTheActiveProfileAndNeedsOne() {
        SampleProject.gradle("setActiveProfile", "-P", "profile=prod")
        // The active key is indented two spaces under cyrivia.
        assertTrue(configYaml.readText().contains("  active: prod\n"))

        // Without the profile property the task throws, and no profile is set.
        val error = assertThrows(GradleException::class.java) { SampleProject.gradle("setActiveProfile") }
        assertEquals("Invalid argument. (profile is empty)", error.message)
    }

    @Test
    fun applyingThePluginRejectsAMissingConfigAndAnUnknownActiveProfile() {
        val config = configYaml.readText()
        // staging is not one of the profiles. The error comes while the plugin is applied, so
        // rootCause unwraps whatever wraps it.
        configYaml.writeText(config.replace("active: dev", "active: staging"))
        val unknown = SampleProject.rootCause { SampleProject.gradle("getAllProfiles") }
        assertTrue(unknown is IllegalArgumentException)
        assertEquals("staging profile is not valid. please check CyriViaConfig.yaml file.", unknown.message)

        // Once the config file is deleted, applying the plugin fails with FileNotFoundException,
        // and the message names the missing path.
        configYaml.delete()
        val missing = SampleProject.rootCause { SampleProject.gradle("getAllProfiles") }
        assertTrue(missing is FileNotFoundException)
        assertTrue(missing.message!!.contains(configYaml.path))
    }
}
