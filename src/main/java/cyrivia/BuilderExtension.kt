/*
 * Holds mutable build settings; every field is nullable and stays null until some caller assigns
 * it.
 */
package cyrivia

import java.io.File
import java.util.LinkedHashMap

open class BuilderExtension {
    var matrixConfigYamlFile: File? = null
    /**
     * Star projections allow entries to be read but block typed puts.
     */
    var matrixConfigYamlObj: LinkedHashMap<*, *>? = null
    var pluginConfigYamlFile: File? = null
    var matrixConfig: LinkedHashMap<*, *>? = null
    var activeProfile: LinkedHashMap<*, *>? = null
    var active: String? = null
    var releaseVersion: String? = null
    var releaseVersionCode: Int? = null
    var applicationName: String? = null
    var matrixOutputFileName:String? = null
}
