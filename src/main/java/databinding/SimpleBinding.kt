/*
 * Binds one view, the placeholder, looked up by id when the binding is built.
 */
package databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import com.cylerex.master.R

/** Binding of mol_item_conversation_unknown. */
class SimpleBinding(root: View) : ViewDataBinding(root) {
    val placeholder: View = root.findViewById(R.id.placeholder)
}
