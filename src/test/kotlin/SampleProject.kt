import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * The one fixed Android project the tests run in: copied fresh from stubs/sample-app before each test,
 * with user.dir set to it as Gradle sets it (the plugin keeps some of its paths for the JVM's life).
 */
object SampleProject {
    private val source = File("stubs/sample-app").absoluteFile
    val dir: File = File("target/sample-app").absoluteFile
    val app = File(dir, "app")

    init {
        System.setProperty("user.dir", dir.path)
    }

    fun copyFresh() {
        dir.deleteRecursively()
        source.copyRecursively(dir)
    }

    /** Runs a task through the Gradle stand-in, as stubs/gradlew does, and returns what it printed. */
    fun gradle(vararg args: String): String {
        val output = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(output, true))
        try {
            runGradle(dir, args.toList())
        } finally {
            System.setOut(stdout)
            print(output)
        }
        return output.toString()
    }

    /** The text between the //!!--## and ##--!!// markers that another tool reads. */
    fun markerBlock(output: String): String =
        output.substringAfter("//!!--##\n").substringBefore("##--!!//").trim()
}
