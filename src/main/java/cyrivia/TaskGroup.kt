/*
 * Holds two compile-time string constants, inlined at each use site.
 */
package cyrivia

object TaskGroup {
    const val W_HIVE = "whive"
    const val W_MATRIX = "wmatrixplugin"
}
