/*
 * Wraps a value so that observers of the same LiveData emission act on it only once. If the
 * content itself is null, even the first caller gets null.
 */
package event

/** A value for LiveData that is handled once. */
class Event<out T>(private val content: T) {
    private var handled = false

    /** The value for the first caller, null for every later one. */
    fun getContentIfNotHandled(): T? {
        if (handled) {
            return null
        }
        handled = true
        return content
    }
}
