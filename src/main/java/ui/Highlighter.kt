/*
 * Makes a view fully transparent, then fades it to full opacity over 300 ms.
 */
package ui

import android.view.View

/** Fades a new row in. */
object Highlighter {
    fun highlight(view: View) {
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(300L).start()
    }
}
