/*
 * Sets up a Gradle plugin. When applied, it reads the `cyrivia` section of the project's YAML
 * config. It stores the active profile's version, version code and app name in the `cyrivia`
 * extension. It then registers tasks for packaging builds, switching profiles, generating icons,
 * managing plugins, reading and writing config, running git commands and editing the splash
 * screen. Applying the plugin fails at once if either config file is missing or the active profile
 * cannot be read. The two packaging tasks choose their real dependency in afterEvaluate and pass a
 * captured flag to their doLast action. The other tasks read their -P properties only when they
 * run and hand the work to helper classes. Several tasks print their result between //!!--## and
 * ##--!!// markers so it can be picked out of the log.
 */
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import groovy.util.Node
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer
import cyrivia.BuilderExtension
import cyrivia.Directories
import cyrivia.Logger
import cyrivia.TaskGroup
import cyrivia.etc.GetConfig
import cyrivia.etc.SetConfig
import cyrivia.generator.IconGenerator
import cyrivia.gradle.plugin.utility.Utility
import cyrivia.plugin.AddPlugin
import cyrivia.plugin.CreatePlugin
import cyrivia.plugin.GetInformation
import cyrivia.plugin.RemovePlugin
import cyrivia.vcs.git.GitAdd
import cyrivia.vcs.git.GitClone
import cyrivia.vcs.git.GitCommit
import cyrivia.vcs.git.GitPull
import cyrivia.vcs.git.GitPush
import cyrivia.view.EditView

/**
 * Gradle creates this plugin class and calls apply once for each project it is applied to. Every
 * task below is built inside that single call.
 */
class CyriViaGradlePlugin : Plugin<Project> {

    /**
     * All configuration-time work happens here, in this order: root path, extension, config
     * parsing, reading the -P properties, then task registration. If any step fails, none of the
     * tasks after it are registered.
     */
    override fun apply(target: Project) {

        // The packaging tasks later build their output-check paths from this root path, so it must
        // be set before those tasks run.
        Directories.projectRootPath = target.rootDir.absolutePath
        Logger.d("CyriViaGradlePlugin", "target Project = " + target.name)
        Logger.d("CyriViaGradlePlugin", "rootPath = ${Directories.projectRootPath}")

        // The tasks' closures capture this one extension instance. That is how the values parsed
        // below reach task actions that run much later.
        val cyrivia: BuilderExtension = target.extensions.create("cyrivia", BuilderExtension::class.java)

        val matrixConfigYamlFile = File(Directories.matrixConfigYamlPath)

        // A missing config file stops applying with an exception, so the project cannot be
        // configured at all until the file exists.
        if (matrixConfigYamlFile.exists().not()) {
            throw FileNotFoundException(
                "CyriViaConfig.yaml file is not found. " +
                        "please check project config directory. (${Directories.matrixConfigYamlPath})"
            )
        }

        cyrivia.matrixConfigYamlFile = matrixConfigYamlFile
        // `use` closes the stream even if parsing fails. Loading into a LinkedHashMap keeps the
        // YAML key order, which decides the order in which getAllProfiles prints the profiles.
        cyrivia.matrixConfigYamlObj = FileInputStream(cyrivia.matrixConfigYamlFile!!).use {
            Yaml().loadAs(it, LinkedHashMap::class.java)
        }

        // Expected shape: a top-level `cyrivia` map holding `active` (a profile name) and
        // `profiles` (name to map). Each profile needs `appVersion`, `appVersionCode` and
        // `appName`. Any missing key, or a value of the wrong type, throws inside this block and
        // is turned into the IllegalArgumentException below.
        try {
            cyrivia.matrixConfig =
                cyrivia.matrixConfigYamlObj!!.get("cyrivia") as LinkedHashMap<*, *>
            val profiles =
                cyrivia.matrixConfig!!.get("profiles") as LinkedHashMap<*, *>

            cyrivia.active = cyrivia.matrixConfig!!.get("active") as String
            // The profile is looked up under the exact `active` string. If no profile has that
            // name, the lookup returns null and the cast to a non-null map throws.
            cyrivia.activeProfile = profiles.get(cyrivia.active) as LinkedHashMap<*, *>
            cyrivia.releaseVersion = cyrivia.activeProfile!!.get("appVersion") as String
            // Must be a plain YAML integer. A quoted value such as "12" loads as a String and
            // fails this cast.
            cyrivia.releaseVersionCode = cyrivia.activeProfile!!["appVersionCode"] as Int
            cyrivia.applicationName = cyrivia.activeProfile!!["appName"] as String

            /**
             * matrix version
             */
            cyrivia.matrixOutputFileName =
                "${cyrivia.applicationName}_v${cyrivia.releaseVersion}_${getDateTime("yyyyMMddHHmm")}-${cyrivia.active}"

        } catch (e: Exception) {
            // The stack trace is printed before the exception is replaced, because the rethrown
            // exception does not carry the original cause.
            e.printStackTrace()
            throw IllegalArgumentException("${cyrivia.active} profile is not valid. please check CyriViaConfig.yaml file.")
        }

        // The second config file only has to exist at this point. It is not parsed here.
        val pluginConfigYamlFile = File(Directories.pluginConfigYamlPath)

        if (pluginConfigYamlFile.exists().not()) {
            throw FileNotFoundException(
                "PluginConfig.yaml file is not found. " +
                        "please check project config directory. (${Directories.pluginConfigYamlPath})"
            )
        }

        // Only the File handle is stored. Its contents are not read anywhere in this class.
        cyrivia.pluginConfigYamlFile = pluginConfigYamlFile

        // These three are read once, when the plugin is applied, for example `-P
        // buildType=release`. A task can only see the values given on the command line of that
        // same build. A property that is not a String makes this cast throw.
        val buildType: String? = if (target.hasProperty("buildType")) target.property("buildType") as String else null
        val flavor: String? = if (target.hasProperty("flavor")) target.property("flavor") as String else null
        val profile: String? = if (target.hasProperty("profile")) target.property("profile") as String else null


        // The task is always registered. When no buildType is given it gets no dependency and no
        // action, so running it does nothing.
        val matrixAssembleBuild: Task = target.task("matrixAssembleBuild")
        matrixAssembleBuild.group = TaskGroup.W_HIVE

        // Runs assemble<BuildType> (or assembleDebug if it does not exist) and copies the APK into ../APK
        val tag = matrixAssembleBuild.name

        if (!buildType.isNullOrEmpty()) {

            // Example: buildType "release" gives "assembleRelease". Only the first character is
            // uppercased; the rest is kept as given.
            val taskName = "assemble${buildType.replaceFirstCharUpperCase()}"
            // Captured var shared by the afterEvaluate block, which writes it, and the doLast
            // action, which reads it. afterEvaluate always runs before any task executes, so
            // doLast sees the final value.
            var isValidTask = false
            val useFlavor = flavor.isNullOrEmpty().not()

            // Tasks added by the build script or by other plugins may not exist yet while apply
            // runs, so the search waits until the project has been evaluated.
            target.afterEvaluate {
                // The match is exact and case-sensitive against every task name in the project.
                it.tasks.forEach { task ->
                    if (taskName == task.name) {
                        isValidTask = true
                    }
                }

                if (isValidTask) {
                    matrixAssembleBuild.dependsOn(taskName)
                } else {
                    // If no task matches, the build falls back to the debug assemble task. The
                    // output folder is still named after the requested buildType or flavor.
                    matrixAssembleBuild.dependsOn("assembleDebug")
                }
            }

            // Runs after the chosen assemble task has finished, so the APK files are already in
            // the build output directory.
            matrixAssembleBuild.doLast {

                if (isValidTask.not()) {
                    Logger.d(
                        tag,
                        ">> gradle task ($taskName) is not found. (Reason = buildType ($buildType) is not defined.)"
                    )
                    Logger.d(tag, ">> executed assembleDebug")
                }

                // Example: appVersion 1.2.0 and appVersionCode 12 give "1.2.0_12_<yyyyMMddHHmm>".
                // The timestamp is taken again here, so it can differ from the one in
                // matrixOutputFileName.
                val fileName = "${cyrivia.releaseVersion}_${cyrivia.releaseVersionCode}_${getDateTime("yyyyMMddHHmm")}"
                val fileExtension = "apk"
                // When a flavor is given it names the folder instead of the build type. Examples:
                // flavor "prod" gives "PROD/1.2.0_12_…", and no flavor with buildType "release"
                // gives "RELEASE/…". toUpperCase uses the default locale.
                val outputDir: String = if (useFlavor) {
                    "${flavor?.toUpperCase()}${File.separator}${fileName}"
                } else {
                    "${buildType.toUpperCase()}${File.separator}${fileName}"
                }

                Logger.d(tag, "taskName: $taskName, useFlavor: ${useFlavor}")
                Logger.d(
                    tag,
                    "buildMode: $fileExtension, buildType: ${if (isValidTask) "$buildType" else "debug"}, flavor: ${flavor}"
                )

                Logger.d(">>> ${cyrivia.active} APK")

                // Paths given to Project.copy are resolved against the project directory. The APKs
                // therefore go to an APK folder next to the project directory, not inside it.
                target.copy {
                    if (isValidTask) {
                        // The source folder depends on the flavor. Example: flavor prod and
                        // buildType release read from build/outputs/apk/prod/release.
                        val path = if (useFlavor) {
                            "build/outputs/apk/${flavor}/${buildType}"
                        } else {
                            "build/outputs/apk/${buildType}"
                        }

                        it.from(path)
                            .include("*")
                            .into("../APK/${outputDir}")
                    } else {
                        // In the fallback case the files come from the debug output, whatever
                        // flavor or buildType was asked for.
                        it.from("build/outputs/apk/debug")
                            .include("*")
                            .into("../APK/${outputDir}")
                    }
                }

                // The same relative folder the copy wrote to, but rebuilt from the root path. The
                // two point to the same place when the project directory sits directly under the
                // root directory.
                val platformBuildFilePath = "${File.separator}APK${File.separator}${outputDir}"
                val platformFileDir = File("${Directories.projectRootPath}${platformBuildFilePath}")
                var platformBuildFileName = ""

                var setupFile = ""
                if (platformFileDir.isDirectory) {
                    // listFiles gives no guaranteed order. If several .apk files are present,
                    // whichever is listed last becomes the reported name. A null listing is
                    // skipped, and the empty-name check below then fails the task.
                    platformFileDir.listFiles()?.forEach { file ->
                        Logger.d(
                            matrixAssembleBuild.name,
                            "fileName = ${file.name}"
                        )
                        if (file.name.endsWith(".apk")) {
                            setupFile = file.name
                        }
                    }
                    // The copy succeeded, but no file in the folder ends in .apk, so the task
                    // fails instead of reporting an empty name.
                    if (setupFile.isEmpty()) {
                        throw GradleException("Build Failed. (apk file is empty)")
                    }

                    platformBuildFileName = setupFile
                } else {
                    // The output folder is missing, for example because nothing was copied into
                    // it.
                    throw GradleException("Build Failed. (file not found)")
                }
                // Together, the next two lines print one JSON object between the markers. Example:
                // {"platform_build_file_path": "/APK/PROD/1.2.0_12_…", "platform_build_file_name":
                // "app-prod-release.apk" }.
                Logger.d("//!!--##")
                Logger.d("""{"platform_build_file_path": "${platformBuildFilePath}" """)
                Logger.d(""","platform_build_file_name": "${platformBuildFileName}" }""")
                Logger.d("##--!!//")

                Logger.d(">>> ${cyrivia.active} APK(END)")
            }
        }

        // Works the same way as matrixAssembleBuild, but uses the bundle tasks,
        // build/outputs/bundle and .aab files, and writes into an AAB folder.
        val matrixBundleBuild: Task = target.task("matrixBundleBuild")
        matrixBundleBuild.group = TaskGroup.W_HIVE

        // Runs bundle<BuildType> (or bundleDebug if it does not exist) and copies the AAB into ../AAB
        val bundleTag = matrixBundleBuild.name
        if (!buildType.isNullOrEmpty()) {
            // Example: buildType "release" gives "bundleRelease". The flag below is shared with
            // doLast in the same way as for the APK task.
            val taskName = "bundle${buildType.replaceFirstCharUpperCase()}"
            var isValidTask = false
            val useFlavor = flavor.isNullOrEmpty().not()

            target.afterEvaluate {
                it.tasks.forEach { task ->
                    if (taskName == task.name) {
                        isValidTask = true
                    }
                }

                if (isValidTask) {
                    matrixBundleBuild.dependsOn(taskName)
                } else {
                    // If no bundle task matches the requested buildType, the debug bundle task is
                    // used.
                    matrixBundleBuild.dependsOn("bundleDebug")
                }
            }

            matrixBundleBuild.doLast {
                if (isValidTask.not()) {
                    Logger.d(
                        bundleTag,
                        ">> gradle task ($taskName) is not found. (Reason = buildType ($buildType) is not defined.)"
                    )
                    Logger.d(bundleTag, ">> execute bundleDebug")
                }

                // Same naming as the APK task. Example: "1.2.0_12_<yyyyMMddHHmm>" under FLAVOR or
                // BUILDTYPE in uppercase.
                val fileName = "${cyrivia.releaseVersion}_${cyrivia.releaseVersionCode}_${getDateTime("yyyyMMddHHmm")}"
                val fileExtension = "aab"
                val outputDir: String = if (useFlavor) {
                    "${flavor?.toUpperCase()}${File.separator}${fileName}"
                } else {
                    "${buildType.toUpperCase()}${File.separator}${fileName}"
                }

                Logger.d(bundleTag, "taskName: $taskName, useFlavor: ${useFlavor}")
                Logger.d(
                    bundleTag,
                    "buildMode: $fileExtension, buildType: ${if (isValidTask) "$buildType" else "debug"}"
                )

                Logger.d(">>> ${cyrivia.active} AAB")

                // Resolved against the project directory, like the APK copy. The fallback reads
                // build/outputs/bundle/debug.
                target.copy {
                    if (isValidTask) {
                        val path = if (useFlavor) {
                            "build/outputs/bundle/${flavor}/${buildType}"
                        } else {
                            "build/outputs/bundle/${buildType}"
                        }

                        it.from(path)
                            .include("*")
                            .into("../AAB/${outputDir}")
                    } else {
                        it.from("build/outputs/bundle/debug")
                            .include("*")
                            .into("../AAB/${outputDir}")
                    }
                }

                val platformBuildFilePath = "${File.separator}AAB${File.separator}${outputDir}"
                val platformFileDir = File("${Directories.projectRootPath}${platformBuildFilePath}")
                var platformBuildFileName = ""

                var setupFile = ""
                // The last .aab in listing order is reported. If the folder is missing or holds no
                // .aab file, the task fails.
                if (platformFileDir.isDirectory) {
                    platformFileDir.listFiles()?.forEach { file ->
                        Logger.d(
                            matrixBundleBuild.name,
                            "fileName = ${file.name}"
                        )
                        if (file.name.endsWith(".aab")) {
                            setupFile = file.name
                        }
                    }
                    if (setupFile.isEmpty()) {
                        throw GradleException("Build Failed. (aab file is empty)")
                    }

                    platformBuildFileName = setupFile
                } else {
                    throw GradleException("Build Failed. (file not found)")
                }
                // Prints the same marker-framed JSON shape as the APK task, pointing into the AAB
                // folder.
                Logger.d("//!!--##")
                Logger.d("""{"platform_build_file_path": "${platformBuildFilePath}" """)
                Logger.d(""","platform_build_file_name": "${platformBuildFileName}" }""")
                Logger.d("##--!!//")
                Logger.d(">>> ${cyrivia.active} AAB(END)")

            }
        }


        // Prints the profile names parsed at apply time. It reads the cached extension, not the
        // file.
        val getAllProfiles: Task = target.task("getAllProfiles")
        getAllProfiles.group = TaskGroup.W_HIVE

        getAllProfiles.doLast {
            Logger.d("//!!--##")
            // Example: profiles dev and prod print as "Dev, Prod".
            Logger.d(generateProfiles(cyrivia))
            Logger.d("##--!!//")
        }

        val setActiveProfile: Task = target.task("setActiveProfile")
        setActiveProfile.group = TaskGroup.W_HIVE

        setActiveProfile.doLast {
            // The file is read again when the task runs, so any edits made since configuration are
            // kept. The `cyrivia` extension is not updated; the new active profile only takes
            // effect the next time the project is configured.
            var configData = FileInputStream(File(Directories.matrixConfigYamlPath)).use { Yaml().loadAs(it, Map::class.java) }

            Logger.d(setActiveProfile.name, "matrixConfigYamlPath: ${Directories.matrixConfigYamlPath}")

            // Only the `active` key of the `cyrivia` section is changed. Every other key is
            // written back as it was loaded.
            var cyriviaConfig = configData["cyrivia"] as MutableMap<String, Any?>
            val active = cyriviaConfig["active"] as String?

            if (profile.isNullOrEmpty()) {
                // The profile value comes from the `-P profile` property read at apply time. The
                // name is not checked against the existing profiles.
                throw GradleException("Invalid argument. (profile is empty)")
            }

            cyriviaConfig["active"] = profile
            Logger.d(setActiveProfile.name, "before active = $active, applied active = ${cyriviaConfig["active"]}")

            // Opening the FileWriter empties the file right away, and the dump below writes the
            // whole document again. Comments in the original YAML do not survive, because loading
            // drops them.
            val outputWriter = FileWriter(Directories.matrixConfigYamlPath)

            // Block style with a two-space indent and plain scalars writes nested maps as indented
            // key lines, with no inline braces.
            val options: DumperOptions = DumperOptions().apply {
                this.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
                this.defaultScalarStyle = DumperOptions.ScalarStyle.PLAIN
                this.indent = 2
                this.isPrettyFlow = true
                this.splitLines = true
            }

            val representer: Representer = Representer().apply {
                // Registers the standard map tag for Map, so mappings are written under the plain
                // YAML map tag.
                addClassTag(MutableMap::class.java, Tag.MAP)
            }

            val yaml = Yaml(representer, options)
            // `use` closes and flushes the writer after dumping, even if the dump throws.
            outputWriter.use { yaml.dump(configData, it) }
        }

        val iconGenerator = target.tasks.create("appIconGenerator", IconGenerator::class.java)
        iconGenerator.description = "App icon generator."
        iconGenerator.group = TaskGroup.W_HIVE

        iconGenerator.doLast {
            // Unlike buildType and flavor, these properties are read when the task runs. Example
            // call: `-P s=<source> -P d=<destination>`.
            val source = if (target.hasProperty("s")) target.property("s") as String else null
            val destination = if (target.hasProperty("d")) target.property("d") as String else null

            // If either path is missing or empty, the task fails before generate is called.
            if ((source.isNullOrEmpty()) || (destination.isNullOrEmpty())) {
                throw FileNotFoundException("source or destination path is invalid.")
            }

            // On failure a message and the stack trace are printed, then the exception is thrown
            // again, so the task still fails.
            runCatching {
                iconGenerator.generate(source, destination)
            }.onSuccess {
                println("[appIconGenerator] image generate is complete.")
            }.onFailure {
                println("[appIconGenerator] image generate is fail.")
                it.printStackTrace()
                throw it
            }
        }

        // Create Plugin Task registration
        val createPlugin =  target.tasks.create("CreatePlugin", CreatePlugin::class.java)
        createPlugin.description = "Create Plugin"
        // This task goes in a literal group name instead of a TaskGroup constant.
        createPlugin.group = "CyriViaPlugin"

        /**
         * usage > Call "CreatePlugin" task
         *  ./gradlew CreatePlugin -P data="{\"moduleName\":\"@whive/test-module\",\"className\":\"TestModule\"}"
         *  string type data must have moduleName and className property
         */
        createPlugin.doLast {
            println("createPlugin")
            val paramData: JsonObject? = if (target.hasProperty("data")) {
                // Input that is not valid JSON, or valid JSON that is not an object, becomes null.
                // That path only prints a message, and the task still succeeds.
                try {
                    // Parameter string 진위 체크
                    JsonParser.parseString(target.property("data") as String).asJsonObject
                } catch (e: java.lang.Exception) {
                    null
                }
            } else {
                null
            }

            if(paramData != null) {

                // The module name is lowercased before use, while className is kept exactly as
                // given. Example: "@Demo/Mod" becomes "@demo/mod".
                val moduleName = paramData.get("moduleName").asString.toLowerCase()
                val className = paramData.get("className").asString

                // The three generators run in this order, all with the same module and class name.
                createPlugin.generateXML(moduleName, className)
                createPlugin.generateJS(moduleName, className)
                createPlugin.generateClass(moduleName, className)
            } else {
                println("Parameter is not valid.")
            }
        }

        // Add Plugin Task registration
        val addPlugin = target.tasks.create("AddPlugin", AddPlugin::class.java)
        addPlugin.description = "Add Plugin"
        addPlugin.group = TaskGroup.W_MATRIX

        addPlugin.doLast {

            // An absent property becomes "", which takes the failing branch below.
            val moduleParam = if (target.hasProperty("moduleName")) target.property("moduleName") as String else ""
            println("addPlugin")

            if(moduleParam != "") {

                // Either the -P cyriviaPluginsDir value without a trailing slash, or the default
                // directory.
                val cyriviaPluginsDir = setCyriViaPluginsDir(target)

                // Turns the raw argument into a module name and a version. The version found here
                // is used for every step below.
                val moduleInfo: Pair<String, String> = Utility.getPluginVersion(moduleParam, cyriviaPluginsDir)  // npm / git common
                val moduleName: String = moduleInfo.first
                val moduleVersion: String = moduleInfo.second
                println("module = $moduleName, version = $moduleVersion")

                // destDir is used only by the git steps. It defaults to the shared git directory.
                val destDirectory: String = if(target.hasProperty("destDir")) target.property("destDir") as String else Directories.gitDirPath  // git only
                // Only the exact string "true" turns on the commit and push; any other value, or
                // none, leaves them off.
                val vcsPush: Boolean = if(target.hasProperty("vcsPush")) (target.property("vcsPush") as String) == "true" else false
                val commitMessage: String = if (target.hasProperty("commitMessage")) target.property("commitMessage") as String else "$moduleName is Added."

                // Every step below returns the paths it touched. They are collected here so the
                // optional git step can stage and commit exactly those files.
                val addedFileList = arrayListOf<String>()
                // 1. Parse module (npm / git common)
                val androidNode = addPlugin.getAndroidNode(moduleName = moduleName, moduleVersion = moduleVersion, cyriviaPluginsDir = cyriviaPluginsDir)

                // 1. delete Build folder (npm / git common)
                addPlugin.deleteBuildDir()

                // 2. Source push
                addedFileList.addAll(addPlugin.copySource(androidNode, moduleName, moduleVersion, cyriviaPluginsDir))

                // 3. Resource (AndroidNode, XML file) (npm / git common)
                addedFileList.addAll(addPlugin.copyResource(androidNode, moduleName, moduleVersion, cyriviaPluginsDir))

                // 4. Library (AndroidNode, .jar lib) (npm / git common)
                addedFileList.addAll(addPlugin.copyLibrary(androidNode, moduleName, moduleVersion, cyriviaPluginsDir))

                // 5. License file copy (npm / git common)
                addedFileList.addAll(addPlugin.copyLicenseFile(androidNode, moduleName, moduleVersion, cyriviaPluginsDir))

                // 6. Config push (AndroidNode, .json config) (npm / git common)
                addedFileList.addAll(addPlugin.pushConfig(androidNode, moduleName))

                // 7. Existed JS copy  (npm / git common)
                addedFileList.addAll(addPlugin.copyJS(androidNode, moduleName, moduleVersion, cyriviaPluginsDir))
                // 8. JS push (AndroidNode, JS) (npm / git common)
                addedFileList.addAll(addPlugin.pushJS(androidNode, moduleName, moduleVersion, cyriviaPluginsDir))

                // 9. Gradle dependency push (AndroidNode, Gradle) (npm / git common)
                addedFileList.addAll(addPlugin.pushDependencies(androidNode, moduleName))

                // 10. Gradle plugin push (AndroidNode, Gradle) (npm / git common)
                addedFileList.addAll(addPlugin.pushGradlePlugin(androidNode, moduleName))

                // 11. Native code push (AndroidNode, Gradle) (npm / git common)
                addedFileList.addAll(addPlugin.pushNativeCode(androidNode))

                // 12. Optional parameter check (Check vcs push parameter)
                if(vcsPush) {
                    // id and pin may be absent, in which case null is passed through to GitPush.
                    val userID = if(target.hasProperty("id")) target.property("id") as String else null
                    val userPIN = if(target.hasProperty("pin")) target.property("pin") as String else null

                    println("#######  addedFile  ##########")
                    addedFileList.forEach {
                        println(it)
                    }
                    println("##############################")

                    // The `run` chain ignores what each call returns, so the sequence is always
                    // add, then commit, then push. A thrown exception stops the chain and fails
                    // the task.
                    GitAdd.addFiles(destDirectory, addedFileList).run {
                        GitCommit.commitFiles(destDirectory, commitMessage, addedFileList)
                    }.run {
                        GitPush.pushAll(destDirectory, userID, userPIN)
                    }
                }

            } else {
                // abort
                println("## Module String is empty")
                println("## Please run with args as below")
                println("## gradle AddPlugin -P moduleName=\$args(Module Name)")
                // With no moduleName the task fails, after printing how to call it.
                throw GradleException("Invalid argument. (moduleName is empty)")
            }
        }

        // Remove Plugin Task registration
        val removePlugin = target.tasks.create("RemovePlugin", RemovePlugin::class.java)
        removePlugin.description = "Remove Plugin"
        removePlugin.group = TaskGroup.W_MATRIX


        removePlugin.doLast {

            // Absent means "", which takes the failing branch.
            val moduleName = if (target.hasProperty("moduleName")) target.property("moduleName") as String else ""
            println("removePlugin")

            if(moduleName != "") {
                // Uses the same directory rule as AddPlugin, so removal looks in the same place
                // the plugin was added from.
                val cyriviaPluginsDir = setCyriViaPluginsDir(target)

                /**
                 * currently removePlugin task only have module name param, no version param
                 */

                val filteredJson: JsonElement? = GetInformation.getInstalledPlugin(false, cyriviaPluginsDir).find { jsonObj ->
                    jsonObj.asJsonObject.get("module").asString.trim() == moduleName.trim()  // module name attr. of [moduleName]
                }

                // A module that is not installed only prints a message; the task does not fail.
                // Names are compared with surrounding spaces trimmed from both sides.
                if(filteredJson == null) {
                    println("## $moduleName is not added in your project.")
                } else {
                    // The installed version, not a requested one, is used to parse the module, so
                    // removal follows the same descriptor that was used when the plugin was added.
                    val installedVersion =  filteredJson.asJsonObject?.get("version")?.asString!!
                    println("module = $moduleName, installedVersion = $installedVersion")

                    // Same defaults as AddPlugin: destDir falls back to the shared git directory,
                    // vcsPush needs exactly "true", and the commit message is built from the
                    // module name.
                    val destDirectory: String = if(target.hasProperty("destDir")) target.property("destDir") as String else Directories.gitDirPath  // git only
                    val vcsPush: Boolean = if(target.hasProperty("vcsPush")) (target.property("vcsPush") as String) == "true" else false
                    val commitMessage: String = if (target.hasProperty("commitMessage")) target.property("commitMessage") as String else "$moduleName is Removed."

                    // Collects the paths each removal step returns, so they can be committed
                    // together.
                    val removedFileList = arrayListOf<String>()
                    // 1. Parse module with the installed version
                    val androidNode: Node? = removePlugin.getAndroidNode(moduleName = moduleName, moduleVersion = installedVersion, cyriviaPluginsDir = cyriviaPluginsDir)

                    // 2. delete Build folder (npm / git common)
                    removePlugin.deleteBuildDir()

                    // 3. Source delete
                    removedFileList.addAll(removePlugin.deleteSource(androidNode))

                    // 4. Resource (AndroidNode, XML file) (npm / git common)
                    removedFileList.addAll(removePlugin.deleteResource(androidNode, moduleName, installedVersion, cyriviaPluginsDir))

                    // 5. Library delete (AndroidNode, .jar lib) (npm / git common)
                    removedFileList.addAll(removePlugin.deleteLibrary(androidNode))

                    // 6. License file delete (npm / git common)
                    removedFileList.addAll(removePlugin.deleteLicenseFile(androidNode, moduleName, installedVersion, cyriviaPluginsDir))

                    // 7. Config pull (AndroidNode, .json config) (npm / git common)
                    removedFileList.addAll(removePlugin.pullConfig(androidNode, moduleName))

                    // 8. Existed JS delete  (npm / git common)
                    removedFileList.addAll(removePlugin.deleteJS(moduleName, installedVersion, cyriviaPluginsDir))

                    // 9. JS pull (AndroidNode, JS) (npm / git common)
                    removedFileList.addAll(removePlugin.pullJS(androidNode, moduleName, installedVersion, cyriviaPluginsDir))

                    // 10. Gradle dependency pull (AndroidNode, Gradle) (npm / git common)
                    removedFileList.addAll(removePlugin.pullDependencies(androidNode, moduleName))

                    // 11. Gradle plugin pull (AndroidNode, Gradle) (npm / git common)
                    removedFileList.addAll(removePlugin.pullGradlePlugin(androidNode, moduleName))

                    // 12. Native code pull (AndroidNode, Gradle) (npm / git common)
                    removedFileList.addAll(removePlugin.pullNativeCode(androidNode))

                    // 13. Optional parameter check (Check vcs push parameter)
                    if(vcsPush) {
                        // id and pin are optional. When absent, null is passed to the push.
                        val userID = if(target.hasProperty("id")) target.property("id") as String else null
                        val userPIN = if(target.hasProperty("pin")) target.property("pin") as String else null

                        println("#######  removedFile  ##########")
                        removedFileList.forEach {
                            println(it)
                        }
                        println("##############################")

                        // Commits the listed paths, then pushes. No separate add step runs before
                        // the commit in this branch.
                        GitCommit.commitFiles(destDirectory, commitMessage, removedFileList).run {
                            GitPush.pushAll(destDirectory, userID, userPIN)
                        }
                    }
                }
            } else {
                // abort
                println("## Module String is empty")
                println("## Please run with args as below")
                println("## gradle RemovePlugin -P moduleName=\$args(Module Name)")
                // With no moduleName the task fails, after printing how to call it.
                throw GradleException("Invalid argument. (moduleName is empty)")
            }
        }

        // Set Config Task registration
        val setConfig = target.tasks.create("SetConfig", SetConfig::class.java)
        setConfig.description = "Set CyriVia Confg from data string (JSON)"
        setConfig.group = TaskGroup.W_HIVE

        setConfig.doLast {
            println("SetConfig")

            try {
                // An absent data property passes null to applyConfig. Input that is not JSON, or
                // is not a JSON object, throws and is handled by the catch below.
                val dataObj: JsonObject? = if(target.hasProperty("data")) {
                    println (target.property("data") as String)
                    JsonParser.parseString(target.property("data") as String).asJsonObject
                } else {
                    null
                }

                SetConfig.applyConfig(dataObj)
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception is thrown again after printing, so a bad input fails the task
                // instead of being swallowed.
                throw e
            }
        }

        // Get Config Task registration
        val getConfig = target.tasks.create("GetConfig", GetConfig::class.java)
        getConfig.description = "Get CyriVia Confg from CyriViaConfig.yaml"
        getConfig.group = TaskGroup.W_HIVE

        getConfig.doLast {
            println("GetConfig")
            // The plugin directory is resolved here so that both plugin lists come from the same
            // location.
            val cyriviaPluginsDir = setCyriViaPluginsDir(target)

            val returnObj = JsonObject()
            // The available list is built twice: once with false for the output, and once with
            // true as input to setType. setType adds type data to the installed list.
            val availablePlugins: JsonArray = GetInformation.getAvailablePlugin(false, cyriviaPluginsDir)
            val installedPlugins: JsonArray = GetInformation.getInstalledPlugin(true, cyriviaPluginsDir)
            val finalInstalledPlugins: JsonArray = GetInformation.setType(installedPlugins, GetInformation.getAvailablePlugin(true, cyriviaPluginsDir))

            // Output JSON keys: installedPlugin, availablePlugin and getConfig. The whole object
            // is printed between the markers.
            returnObj.add("installedPlugin", finalInstalledPlugins)
            returnObj.add("availablePlugin", availablePlugins)
            returnObj.add("getConfig", getConfig.getConfigJson())

            println("//!!--##")
            println(Gson().toJson(returnObj))
            println("##--!!//")
        }

        // clone repository with url
        val gitClone = target.tasks.create("gitClone", GitClone::class.java)
        gitClone.description = "Clone git repository from remote."
        gitClone.group = TaskGroup.W_HIVE

        gitClone.doLast {
            // An absent destDir or url becomes "". id and pin stay null when absent.
            val destDirectory = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
            val repositoryURL = if(target.hasProperty("url")) target.property("url") as String else ""
            val userID = if(target.hasProperty("id")) target.property("id") as String else null
            val userPIN = if(target.hasProperty("pin")) target.property("pin") as String else null

            // A missing destDir or url prints usage and returns from the action, so the task
            // finishes as a success without cloning.
            if(destDirectory.isBlank() || repositoryURL.isBlank()) {
                println("## destDir or url is empty")
                println("## Please run with args as below")
                println("## ./gradlew gitClone -P destDir=/Users/test/app/ -P url=https://github.com/app.git -P id=test -P pin=testpin")
                return@doLast
            }

            println("gitClone")
            GitClone.clone(destDirectory, repositoryURL, userID, userPIN)
        }

        // add all changes
        val gitAddAll = target.tasks.create("gitAddAll", GitAdd::class.java)
        gitAddAll.description = "add all files for git vcs"
        gitAddAll.group = TaskGroup.W_HIVE

        gitAddAll.doLast {
            // A blank destDir prints usage and ends the task as a success, without staging
            // anything.
            val destDirectory = if(target.hasProperty("destDir")) target.property("destDir") as String else ""

            if(destDirectory.isBlank()) {
                println("## destDir is empty")
                println("## Please run with args as below")
                println("## ./gradlew gitAddAll -P destDir=/Users/test/app/")
                return@doLast
            }

            println("gitAddAll")
            GitAdd.addAll(destDirectory)
        }

        // add changes
        val gitAdd = target.tasks.create("gitAdd", GitAdd::class.java)
        gitAdd.description = "add provided files for git vcs"
        gitAdd.group = TaskGroup.W_HIVE

        gitAdd.doLast {
            val destDirectory = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
            // files is a ";"-separated list of paths, for example "a.kt;b.kt".
            val addFiles = if(target.hasProperty("files")) target.property("files") as String else ""

            if(addFiles.isBlank() || destDirectory.isBlank()) {
                println("## destDir or files is empty")
                println("## Please run with args as below")
                println("## ./gradlew gitAdd -P destDir=/Users/test/app/ -P files=/Users/test/app/main.kt;/Users/test/app/sub.kt")
                return@doLast
            }

            println("gitAdd")

            // One trailing ";" is removed before splitting, so "a.kt;b.kt;" gives [a.kt, b.kt]
            // with no empty last entry.
            GitAdd.addFiles(destDirectory, ArrayList(addFiles.removeSuffix(";").split(";")))

        }

        // pull changes
        val gitPull = target.tasks.create("gitPull", GitPull::class.java)
        gitPull.description = "git pull with provided repository"
        gitPull.group = TaskGroup.W_HIVE

        gitPull.doLast {
            // destDir is required. id and pin are optional and stay null when absent.
            val destDirectory = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
            val userID = if(target.hasProperty("id")) target.property("id") as String else null
            val userPIN = if(target.hasProperty("pin")) target.property("pin") as String else null

            // A blank destDir prints usage and ends without pulling. The task counts as a success.
            if(destDirectory.isBlank()) {
                println("## destDir is empty")
                println("## Please run with args as below")
                println("## ./gradlew gitPull -P destDir=/Users/test/app/ -P id=test -P pin=testpin")
                return@doLast
            }

            println("gitPull")
            GitPull.pull(destDirectory, userID, userPIN)
        }

        // push changes
        val gitPush = target.tasks.create("gitPush", GitPush::class.java)
        gitPush.description = "git push with provided repository"
        gitPush.group = TaskGroup.W_HIVE

        gitPush.doLast {
            // destDir is required. id and pin are optional and stay null when absent.
            val destDirectory = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
            val userID = if(target.hasProperty("id")) target.property("id") as String else null
            val userPIN = if(target.hasProperty("pin")) target.property("pin") as String else null

            // A blank destDir prints usage and ends without pushing. The task counts as a success.
            if(destDirectory.isBlank()) {
                println("## destDir is empty")
                println("## Please run with args as below")
                println("## ./gradlew gitPush -P destDir=/Users/test/app/ -P id=test -P pin=testpin")
                return@doLast
            }

            println("gitPush")
            GitPush.pushAll(destDirectory, userID, userPIN)
        }

        // commit all changes
        val gitCommitAll = target.tasks.create("gitCommitAll", GitCommit::class.java)
        gitCommitAll.description = "commit all files for git vcs"
        gitCommitAll.group = TaskGroup.W_HIVE

        gitCommitAll.doLast {
            val destDirectory = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
            // With no message property, an empty string is passed as the commit message.
            val message = if(target.hasProperty("message")) target.property("message") as String else ""

            // Only destDir is checked. A commit with an empty message is still attempted.
            if(destDirectory.isBlank()) {
                println("## destDir is empty")
                println("## Please run with args as below")
                println("## ./gradlew gitCommitAll -P destDir=/Users/test/app/ -P message=commit message")
                return@doLast
            }

            println("gitCommitAll")
            GitCommit.commitAll(destDirectory, message)
        }

        // commit changes
        val gitCommit = target.tasks.create("gitCommit", GitCommit::class.java)
        gitCommit.description = "commit files for git vcs"
        gitCommit.group = TaskGroup.W_HIVE

        gitCommit.doLast {
            val destDirectory = if(target.hasProperty("destDir")) target.property("destDir") as String else ""
            val message = if(target.hasProperty("message")) target.property("message") as String else ""
            // message defaults to "". files uses the same ";"-separated format as gitAdd.
            val commitFiles = if(target.hasProperty("files")) target.property("files") as String else ""

            if(commitFiles.isBlank() || destDirectory.isBlank()) {
                println("## destDir or files is empty")
                println("## Please run with args as below")
                println("## ./gradlew gitCommit -P destDir=/Users/test/app/ -P files=/Users/test/app/main.kt;/Users/test/app/sub.kt")
                return@doLast
            }

            println("gitCommit")
            // Removes one trailing separator, then splits on ";". Example: "main.kt;sub.kt;" gives
            // two paths.
            GitCommit.commitFiles(destDirectory, message, ArrayList(commitFiles.removeSuffix(";").split(";")))
        }

        // edit splash screen
        val editView = target.tasks.create("editview", EditView::class.java)
        editView.description = "edit splash screen"
        editView.group = TaskGroup.W_HIVE

        editView.doLast {
            val imageSource = if(target.hasProperty("imageSource")) target.property("imageSource") as String else ""
            val bgColor = if(target.hasProperty("bgColor")) target.property("bgColor") as String else ""
            val progressColor = if(target.hasProperty("progressColor")) target.property("progressColor") as String else ""

            // The task returns early only if all three values are blank. If even one is set, all
            // three are passed on, blank ones included.
            if(imageSource.isBlank() && bgColor.isBlank() && progressColor.isBlank()) {
                println("imageSource and bgColor and progressColor is empty!!")
                return@doLast
            }

            editView.editSplashScreenView(imageSource, bgColor, progressColor)

        }
    }

    /**
     * Joins the profile keys in their YAML order, each with its first character uppercased,
     * separated by ", ".
     */
    private fun generateProfiles(cyrivia: BuilderExtension): String {
        var profiles = StringBuilder()
        // The map parsed at apply time is used, so profiles added to the file afterwards are not
        // listed until the project is configured again.
        val profile = cyrivia.matrixConfig?.get("profiles") as Map<*, *>
        val iterator = profile.keys.iterator()
        while (iterator.hasNext()) {
            val key = (iterator.next() as String).replaceFirstCharUpperCase()
            profiles.append(key).append(", ")
        }
        // Cuts from the last comma to the end, removing the final ", ". Example: "Dev, Prod, "
        // becomes "Dev, Prod".
        profiles.delete(profiles.lastIndexOf(','), profiles.length)
        return profiles.toString()
    }

    /**
     * Uppercases only the first character. Example: "release" becomes "Release". An empty string
     * is returned unchanged.
     */
    private fun String.replaceFirstCharUpperCase(): String {
        // retrieve first char: [0]
        return this.replaceFirstChar {
            // uppercase() returns a String, so a character whose uppercase form has several
            // characters expands into all of them.
            it.uppercase()
        }
    }

    /**
     * A new formatter is created for every call, using the default locale and time zone. Example:
     * pattern yyyyMMddHHmm gives a 12-digit timestamp down to the minute.
     */
    private fun getDateTime(pattern: String): String {
        val sdf = SimpleDateFormat(pattern)
        return sdf.format(Date())
    }

    /**
     * Returns the cyriviaPluginsDir property without a trailing "/", or the default plugins directory.
     */
    private fun setCyriViaPluginsDir(target: Project): String {
        // Removes at most one trailing slash. Example: "/x/plugins/" becomes "/x/plugins". Without
        // the property, the default directory from Directories is returned.
        return if(target.hasProperty("cyriviaPluginsDir")) (target.property("cyriviaPluginsDir") as String).removeSuffix("/") else Directories.cyriviaPluginsDir
    }

}
