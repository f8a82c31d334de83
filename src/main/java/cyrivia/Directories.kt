/*
 * Builds project file paths as strings joined with the platform separator, all rooted at the JVM
 * working directory. Each derived path is a getter, so it is recomputed from the root on every
 * read.
 */
package cyrivia

import java.io.File

object Directories {
    /**
     * This is a var so the root can be redirected, and each getter below reads it fresh; for
     * example, root /w with / as separator gives wwwPluginsPath
     * /w/app/src/main/assets/www/plugins.
     */
    var projectRootPath = System.getProperty("user.dir")
    /**
     * Read once at initialization, so it does not follow later changes to projectRootPath.
     */
    val gitDirPath = System.getProperty("user.dir")
    val appModulePath: String
        get() = projectRootPath + File.separator + "app"
    val appModuleLibsPath: String
        get() = appModulePath + File.separator + "libs"
    val srcHomePath: String
        get() = appModulePath + File.separator + "src" + File.separator + "main"
    val srcJavaPath: String
        get() = srcHomePath + File.separator + "java"
    val resPath: String
        get() = srcHomePath + File.separator + "res"
    val wwwPath: String
        get() = srcHomePath + File.separator + "assets" + File.separator + "www"
    val wwwPluginsPath: String
        get() = wwwPath + File.separator + "plugins"

    val cyriviaPluginsDir:String
        get() = projectRootPath + File.separator + "plugins"

    val pluginConfigJsonPath:String
        get() = cyriviaPluginsDir + File.separator + "pluginConfig.json"

    val settingGradlePath:String
        get() = projectRootPath + File.separator + "settings.gradle.kts"
    val matrixConfigYamlPath:String
        get() = appModulePath + File.separator + "config" + File.separator + "CyriViaConfig.yaml"
    val pluginConfigYamlPath:String
        get() = appModulePath + File.separator + "config" + File.separator + "PluginConfig.yaml"
}
