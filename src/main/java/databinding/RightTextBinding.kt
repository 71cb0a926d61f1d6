package databinding

import android.view.View

/** Binding of mol_item_conversation_right_text, a row of the right side: the same views. */
class RightTextBinding(root: View) : LeftTextBinding(root)
