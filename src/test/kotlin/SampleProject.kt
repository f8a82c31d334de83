import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.URIish
import org.eclipse.jgit.treewalk.TreeWalk

/**
 * The one fixed Android project the tests run in: copied fresh from stubs/sample-app before each test,
 * with user.dir set to it as Gradle sets it (the plugin keeps some of its paths for the JVM's life).
 */
object SampleProject {
    private val source = File("stubs/sample-app").absoluteFile
    val dir: File = File("target/sample-app").absoluteFile
    val app = File(dir, "app")

    init {
        // Every test touches SampleProject before its first gradle() call, so user.dir is set
        // before any task runs in this JVM.
        System.setProperty("user.dir", dir.path)
    }

    fun copyFresh() {
        // Delete first: copyRecursively without overwrite throws on files that already exist, and
        // files left by an earlier test would otherwise remain.
        dir.deleteRecursively()
        source.copyRecursively(dir)
    }

    /** What the last task printed, also when it failed. */
    var lastOutput = ""

    /** Runs a task through the Gradle stand-in, as stubs/gradlew does, and returns what it printed. */
    fun gradle(vararg args: String): String {
        val output = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush is on, so text printed before a failure still reaches the buffer.
        System.setOut(PrintStream(output, true))
        try {
            runGradle(dir, args.toList())
        } finally {
            // Runs in finally, so stdout is restored, the output echoed and lastOutput kept even
            // when the task throws.
            System.setOut(stdout)
            print(output)
            lastOutput = output.toString()
        }
        return lastOutput
    }

    /** The innermost cause of what the call throws (Gradle wraps what a plugin throws when it is applied). */
    fun rootCause(call: () -> Unit): Throwable {
        val error = runCatching(call).exceptionOrNull() ?: throw AssertionError("nothing was thrown")
        // Follows cause until it is null, so a throwable with no cause is its own root.
        return generateSequence(error) { it.cause }.last()
    }

    /** The text between the //!!--## and ##--!!// markers that another tool reads. */
    fun markerBlock(output: String): String =
        output.substringAfter("//!!--##\n").substringBefore("##--!!//").trim()

    /** Makes the project a git repository whose origin is a new bare repository, with everything pushed. */
    fun initGitWithBareRemote(): File {
        val remote = File(dir.parentFile, "sample-remote.git")
        remote.deleteRecursively()
        Git.init().setBare(true).setDirectory(remote).call().close()
        // The origin URI is in file: URL form so that JGit reads it as a local repository.
        Git.init().setDirectory(dir).call().use { git ->
            git.remoteAdd().setName("origin").setUri(URIish(remote.toURI().toURL())).call()
            git.add().addFilepattern(".").call()
            git.commit().setMessage("sample").call()
            // The remote starts with the same commit as the project, so later pushes and pulls
            // have a shared base.
            git.push().call()
        }
        return remote
    }

    /** The message and the file paths of a repository's last commit. */
    fun lastCommit(repository: File): Pair<String, List<String>> = Git.open(repository).use { git ->
        val commit = git.log().setMaxCount(1).call().first()
        val paths = ArrayList<String>()
        TreeWalk(git.repository).use { walk ->
            walk.addTree(commit.tree)
            // Recursive, so the list holds files at any depth rather than only top-level entries.
            walk.isRecursive = true
            while (walk.next()) paths.add(walk.pathString)
        }
        commit.fullMessage to paths
    }
}
