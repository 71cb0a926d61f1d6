/*
 * Holds the face-to-face screen's views, each looked up once by id when the binding is built from
 * the inflated root. Through these fields the screen reaches the language names, swap, star, list,
 * keyboard and microphone controls, the hints and the four voice animation images. It also reaches
 * the dim view and the dialog layout that host the input panel.
 */
package base

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.master.R
import conversation.ConversationViewModel

/** Binding of mol_activity_conversation_v2. */
class ConversationBinding(root: View) : ViewDataBinding(root) {
    /**
     * Every id must be present in the inflated layout. If findViewById returns null for a non-null
     * property, building the binding throws.
     */
    val faceBack: View = root.findViewById(R.id.face_back)
    val sourceLanguageName: TextView = root.findViewById(R.id.source_language_name)
    val targetLanguageName: TextView = root.findViewById(R.id.target_language_name)
    val faceSwap: View = root.findViewById(R.id.face_swap)
    val faceStar: View = root.findViewById(R.id.face_star)
    val faceList: RecyclerView = root.findViewById(R.id.face_list)
    val enterText: TextView = root.findViewById(R.id.enter_text)
    val enterIcon: View = root.findViewById(R.id.enter_icon)
    val speakImage: View = root.findViewById(R.id.speak_image)
    val targetSpeakImage: View = root.findViewById(R.id.target_speak_image)
    val sourceHint: TextView = root.findViewById(R.id.source_hint)
    val targetHint: TextView = root.findViewById(R.id.target_hint)
    val voiceAnimation: ImageView = root.findViewById(R.id.voice_animation)
    val voiceAnimationRight: ImageView = root.findViewById(R.id.voice_animation_right)
    val targetVoiceAnimation: ImageView = root.findViewById(R.id.target_voice_animation)
    val targetVoiceAnimationRight: ImageView = root.findViewById(R.id.target_voice_animation_right)
    val faceDialogDimAmount: View = root.findViewById(R.id.face_dialog_dim_amount)
    val faceDialogLayout: FrameLayout = root.findViewById(R.id.face_dialog_layout)
    /**
     * Null until the screen assigns its view model.
     */
    var vm: ConversationViewModel? = null
}
