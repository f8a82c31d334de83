/*
 * Prints debug messages to standard output, optionally prefixed by a bracketed tag.
 */
package cyrivia

object Logger {
    fun d(message: String) {
        println(message)
    }

    fun d(tag: String, message: String) {
        println("[$tag] $message")
    }
}
