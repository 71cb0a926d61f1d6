/*
 * Fills a finished row from a HistoryItem and wires its buttons to the bound view model.
 * RightTextHolder does the same through the right layout's binding. A null item leaves the row as
 * it was.
 */
package conversation

import android.view.View
import app.facetoface.FaceToFaceViewModel
import databinding.LeftTextBinding
import databinding.RightTextBinding
import history.HistoryItem

/**
 * A row's text and its translation. Play reads the translation out (a second tap pauses it), copy
 * copies the text, a tap on the row enlarges it. Play shows only where the language has a voice.
 */
open class LeftTextHolder(val binding: LeftTextBinding) : BaseHolder(binding) {

    override fun bindGuide(guide: HistoryItem?, position: Int) {
        guide ?: return
        binding.contentText.text = guide.text
        binding.translationText.text = guide.targetText
        // Play is shown only when the item's target language has a voice, so a row with play
        // hidden never calls playItem.
        binding.playButton.visibility =
            if (FaceToFaceViewModel.isVoiceSupported(guide.dstCode)) View.VISIBLE else View.GONE
        // Each listener captures this item and position at bind time. With no view model bound,
        // taps do nothing.
        binding.playButton.setOnClickListener { binding.viewModel?.playItem(guide, position) }
        binding.copyButton.setOnClickListener { binding.viewModel?.copyItem(guide) }
        binding.root.setOnClickListener { binding.viewModel?.selectItem(guide) }
    }
}

class RightTextHolder(binding: RightTextBinding) : LeftTextHolder(binding)
