/*
 * Marker comment lines, grouped in start and end pairs, that bound the module, metadata and Gradle
 * dependency sections.
 */
package cyrivia.plugin

object Division {
    const val startModuleStr = "// TOP OF MODULE"
    const val endModuleStr = "// BOTTOM OF MODULE"

    const val startMetaStr = "// TOP OF METADATA"
    const val endMetaStr = "// BOTTOM OF METADATA"

    const val startModuleGradleStr = "//START OF DEPENDENCIES (DO NOT REMOVE OR MODIFY THIS LINE.)"
    const val endModuleGradleStr = "//BOTTOM OF DEPENDENCIES (DO NOT REMOVE OR MODIFY THIS LINE.)"
}
