import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PluginTasksTest {
    private val module = "cyrivia-plugin-toast"

    @BeforeEach
    fun copySample() = SampleProject.copyFresh()

    @Test
    fun addAndRemovePluginWithVcsPushCommitAndPushEveryChangedFile() {
        val remote = SampleProject.initGitWithBareRemote()
        val vcs = arrayOf("-P", "vcsPush=true", "-P", "destDir=${SampleProject.dir.path}")
        val js = "app/src/main/assets/www/plugins/$module/www/toast.js"
        val source = "app/src/main/java/cyrivia/toast/Toast.kt"

        SampleProject.gradle("AddPlugin", "-P", "moduleName=$module", *vcs)
        val (addMessage, addedTree) = SampleProject.lastCommit(remote)
        assertEquals("$module is Added.", addMessage)
        assertTrue(addedTree.containsAll(listOf(js, source)))

        SampleProject.gradle("RemovePlugin", "-P", "moduleName=$module", *vcs)
        val (removeMessage, removedTree) = SampleProject.lastCommit(remote)
        assertEquals("$module is Removed.", removeMessage)
        assertFalse(removedTree.contains(js))
        assertFalse(removedTree.contains(source))
    }
}
