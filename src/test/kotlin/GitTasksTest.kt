/*
 * Runs the git tasks against the sample project after it has been made a repository whose origin
 * is a bare repository beside it, then checks the results with JGit. copySampleIntoGit runs in a
 * fixed order: fresh copy, clone folder removed, then a new remote, because initGitWithBareRemote
 * commits and pushes whatever the copy holds.
 */
import java.io.File
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class GitTasksTest {
    /**
     * Every git task except gitClone receives this path as destDir.
     */
    private val project = SampleProject.dir.path
    /**
     * The clone sits outside the sample directory, so copyFresh does not remove it; the setup
     * deletes it instead.
     */
    private val clone = File(SampleProject.dir.parentFile, "sample-clone")
    private lateinit var remote: File

    @BeforeEach
    fun copySampleIntoGit() {
        SampleProject.copyFresh()
        clone.deleteRecursively()
        remote = SampleProject.initGitWithBareRemote()
    }

    private fun file(path: String) = File(SampleProject.dir, path)

    /**
     * Opens the repository anew on each call and closes it, so each status reflects the tasks run
     * so far.
     */
    private fun status() = Git.open(SampleProject.dir).use { it.status().call() }

    @Test
    fun gitCloneClonesTheRemoteAndNeedsAUrl() {
        // Without url the task only prints its usage, and the line below checks that no clone
        // folder appears.
        val usage = SampleProject.gradle("gitClone", "-P", "destDir=${clone.path}")
        assertTrue(usage.contains("## destDir or url is empty"))
        assertFalse(clone.exists())

        SampleProject.gradle("gitClone", "-P", "destDir=${clone.path}", "-P", "url=${remote.toURI()}")
        // The remote holds the first push of the unchanged copy, so the clone's build.gradle must
        // equal the working one.
        assertEquals(file("app/build.gradle").readText(), File(clone, "app/build.gradle").readText())
    }

    @Test
    fun gitAddAndGitCommitTakeOnlyTheNamedFileAndGitPushPushesIt() {
        file("app/build.gradle").appendText("// one\n")
        file("app/config/PluginConfig.yaml").appendText("# other\n")
        val named = file("app/build.gradle").path

        SampleProject.gradle("gitAdd", "-P", "destDir=$project", "-P", "files=$named")
        SampleProject.gradle("gitCommit", "-P", "destDir=$project", "-P", "files=$named", "-P", "message=one file")
        // Only the unnamed file may still show as modified, which proves add and commit took just
        // the named path.
        assertEquals(setOf("app/config/PluginConfig.yaml"), status().modified)

        SampleProject.gradle("gitPush", "-P", "destDir=$project")
        // lastCommit reads the bare remote, so this message there shows the commit was pushed.
        assertEquals("one file", SampleProject.lastCommit(remote).first)
    }

    @Test
    fun gitAddAllAndGitCommitAllTakeEveryChange() {
        file("app/build.gradle").appendText("// changed\n")
        file("app/notes.txt").writeText("new\n")

        SampleProject.gradle("gitAddAll", "-P", "destDir=$project")
        SampleProject.gradle("gitCommitAll", "-P", "destDir=$project", "-P", "message=everything")
        assertTrue(status().isClean)
        // lastCommit also lists every path in the commit's tree, so the new, untracked notes.txt
        // must have been added.
        assertTrue(SampleProject.lastCommit(SampleProject.dir).second.contains("app/notes.txt"))
    }

    @Test
    fun gitPullBringsACommitPushedFromAnotherClone() {
        // A second clone commits and pushes a file of its own, so gitPull has something to fetch
        // into the project.
        Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(clone).call().use { other ->
            File(clone, "pulled.txt").writeText("from elsewhere\n")
            other.add().addFilepattern("pulled.txt").call()
            other.commit().setMessage("elsewhere").call()
            other.push().call()
        }

        SampleProject.gradle("gitPull", "-P", "destDir=$project")
        assertEquals("from elsewhere\n", file("pulled.txt").readText())
    }
}
