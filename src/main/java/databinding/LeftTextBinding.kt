/*
 * Views of a finished row: the text, its translation, and the play and copy buttons, looked up
 * once by id. RightTextBinding reuses them for the right side. viewModel is null until it is set,
 * and until then the holder's listeners do nothing.
 */
package databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.cylerex.master.R
import conversation.ConversationViewModel

/** Binding of mol_item_conversation_left_text, a row of the left side. */
open class LeftTextBinding(root: View) : ViewDataBinding(root) {
    val contentText: TextView = root.findViewById(R.id.content_text)
    val translationText: TextView = root.findViewById(R.id.translation_text)
    val playButton: View = root.findViewById(R.id.play_button)
    val copyButton: View = root.findViewById(R.id.copy_button)
    var viewModel: ConversationViewModel? = null
}
