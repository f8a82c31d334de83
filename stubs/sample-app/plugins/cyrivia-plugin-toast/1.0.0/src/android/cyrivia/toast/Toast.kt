// Native side of the sample Toast plugin
package cyrivia.toast

object Toast {
    var duration = 0

    fun init(duration: String) {
        this.duration = duration.toInt()
    }
}
