/*
 * Views of a pending row, looked up once by id: the listening text, the countdown, the tip area
 * and an optional subtitle. subtitleText is nullable, so a layout without that id still binds;
 * every other id must be present. LeftSayingBinding reuses these same fields.
 */
package databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.cylerex.master.R
import conversation.ConversationViewModel

/** Binding of mol_item_conversation_right_saying, the right side's pending row. */
open class FaceToFaceBinding(root: View) : ViewDataBinding(root) {
    val listenText: TextView = root.findViewById(R.id.listen_text)
    val countdownText: TextView = root.findViewById(R.id.countdown_text)
    val subtitleText: TextView? = root.findViewById(R.id.subtitle_text)
    val tipContainer: View = root.findViewById(R.id.tip_container)
    val tipText: TextView = root.findViewById(R.id.tip_text)
    var viewModel: ConversationViewModel? = null
}
