/*
 * Holds the result panel's views, looked up by id once from the inflated root. Every id must exist
 * there, or construction throws. viewModel stays null until the owner sets it.
 */
package common

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import app.facetoface.TranslateViewModel
import com.cylerex.master.R

/** Binding of mol_fragment_translate_result. */
class TranslateResultBinding(root: View) : ViewDataBinding(root) {
    val container: View = root.findViewById(R.id.container)
    val backButton: View = root.findViewById(R.id.back_button)
    val closeImage: ImageView = root.findViewById(R.id.close_image)
    val playButton: View = root.findViewById(R.id.play_button)
    val voiceImage: ImageView = root.findViewById(R.id.voice_image)
    val contentText: TextView = root.findViewById(R.id.content_text)
    var viewModel: TranslateViewModel? = null
}
