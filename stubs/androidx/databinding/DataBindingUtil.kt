// Stand-in for the data binding runtime's DataBindingUtil (androidx.databinding), which no
// registry serves here. Each bound layout names its binding class in its root view's
// android:tag; that class is made with the inflated root view.
package androidx.databinding

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {

    @JvmStatic
    fun <T : ViewDataBinding> inflate(
        inflater: LayoutInflater,
        layoutId: Int,
        parent: ViewGroup?,
        attachToParent: Boolean
    ): T {
        val root = inflater.inflate(layoutId, parent, false)
        if (attachToParent) {
            parent?.addView(root)
        }
        return bind(root)
    }

    @JvmStatic
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        return bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    /**
     * The binding class is read from the root's tag, whereas the library looks up the layout id
     * instead.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : ViewDataBinding> bind(root: View): T =
        Class.forName(root.tag as String).getConstructor(View::class.java).newInstance(root) as T
}
