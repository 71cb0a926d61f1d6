// Stand-in for the data binding runtime's ViewDataBinding (androidx.databinding), which no
// registry serves here. The binding classes themselves are the project's own, written by hand.
package androidx.databinding

import android.view.View

/**
 * Lacks the library's executePendingBindings and lifecycle owner.
 */
abstract class ViewDataBinding(val root: View)
