// Stand-in for the Gradle command line (./gradlew) and the Android Gradle Plugin, which cannot be had here.
// It does the command line's part and no more: Gradle's own in-process host, ProjectBuilder, builds the root
// project (the current directory) and its `app` module, every -P property becomes a property of `app` before
// the CyriVia plugin is applied by its id, the afterEvaluate hooks are fired, then the named task's
// dependencies' actions and its own run. The Android plugin's assemble/bundle tasks only write empty packages
// where that plugin writes them.
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    try {
        runGradle(File(System.getProperty("user.dir")), args.toList())
    } catch (e: Throwable) {
        e.printStackTrace()
        println("BUILD FAILED")
        exitProcess(1)
    }
    exitProcess(0)
}

fun runGradle(rootDir: File, args: List<String>) {
    var taskName: String? = null
    val properties = LinkedHashMap<String, String>()
    var i = 0
    while (i < args.size) {
        val arg = args[i]
        val property = when {
            arg == "-P" -> args[++i]
            arg.startsWith("-P") -> arg.removePrefix("-P")
            else -> null
        }
        if (property == null) {
            taskName = arg
        } else {
            properties[property.substringBefore("=")] = property.substringAfter("=", "")
        }
        i++
    }
    requireNotNull(taskName) { "usage: gradlew <task> [-P name=value ...]" }

    val root = ProjectBuilder.builder()
        .withProjectDir(rootDir)
        .withGradleUserHomeDir(File(System.getProperty("java.io.tmpdir"), "cyrivia-gradle-home"))
        .build()
    val app = ProjectBuilder.builder().withName("app").withProjectDir(File(rootDir, "app")).withParent(root).build()
    // Only app gets the -P values here, whereas Gradle gives them to every project.
    properties.forEach { (name, value) -> app.extensions.extraProperties.set(name, value) }

    // Android Gradle Plugin stand-in: assemble<Type> writes an APK, bundle<Type> an AAB
    for (type in listOf("debug", "release", "qaRelease")) {  // the sample app's build types
        val typeName = type.replaceFirstChar { it.uppercase() }
        app.tasks.create("assemble$typeName").doLast { writePackage(app.file("build/outputs/apk/$type/app-$type.apk")) }
        app.tasks.create("bundle$typeName").doLast { writePackage(app.file("build/outputs/bundle/$type/app-$type.aab")) }
    }

    app.pluginManager.apply("cyrivia")
    (app as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(app, app.state)

    val task = app.tasks.getByName(taskName)
    // Only direct dependencies run, and their own dependencies do not; Gradle runs the whole
    // graph.
    task.taskDependencies.getDependencies(task).forEach { runActions(it) }
    runActions(task)
}

private fun runActions(task: Task) {
    task.actions.forEach { it.execute(task) }
}

private fun writePackage(file: File) {
    file.parentFile.mkdirs()
    file.writeBytes(ByteArray(0))
}
