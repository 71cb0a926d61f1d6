package databinding

import android.view.View

/** Binding of mol_item_conversation_left_saying, the left side's pending row: the same views. */
class LeftSayingBinding(root: View) : FaceToFaceBinding(root)
