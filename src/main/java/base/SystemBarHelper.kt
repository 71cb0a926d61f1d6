/*
 * Colours the status and navigation bars from colour resources and sets the shade of their icons
 * with the older system UI flags.
 */
package base

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat

@Suppress("DEPRECATION")
object SystemBarHelper {
    /**
     * Both light flags are always set or cleared together; every other flag in systemUiVisibility
     * is kept.
     */
    private const val LIGHT_BARS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

    /** Colours the status and navigation bars with these colour resources; light bars get dark icons. */
    fun setBarColors(activity: Activity, statusColor: Int, navigationColor: Int, isLight: Boolean) {
        val window = activity.window
        window.statusBarColor = ContextCompat.getColor(activity, statusColor)
        window.navigationBarColor = ContextCompat.getColor(activity, navigationColor)
        val flags = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = if (isLight) flags or LIGHT_BARS else flags and LIGHT_BARS.inv()
    }

    /**
     * Reads only the status bar flag; the navigation flag is not checked.
     */
    fun isLightBar(activity: Activity): Boolean =
        activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0
}
