import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ProfileTasksTest {
    @BeforeEach
    fun copySample() = SampleProject.copyFresh()

    @Test
    fun getAllProfilesPrintsTheProfileNames() {
        val output = SampleProject.gradle("getAllProfiles")
        assertEquals("Dev, Prod", SampleProject.markerBlock(output))
    }
}
