package conversation

import android.util.Log
import android.view.View
import databinding.FaceToFaceBinding
import com.cylerex.master.R
import history.HistoryItem
import i18n.TextFormatter
import java.util.Locale

open class RightSayingHolder(val binding: FaceToFaceBinding) : BaseHolder(binding) {

    /** The side whose language the listening text is in. */
    protected open fun listenLocale() = binding.viewModel?.targetLocale

    override fun bindGuide(guide: HistoryItem?, position: Int) {}

    /**
     * Hides the tip panel and shows the countdown as "( Ns )", e.g. 5 becomes "( 5s )".
     */
    override fun showTimeCount(timeCount: Int) {
        val timeCountStr = "( ${timeCount}s )"
        Log.i("FaceToFace", "bindCount: timeCount:$timeCountStr")

        binding.tipText.visibility = View.GONE
        binding.tipContainer.visibility = View.GONE

        binding.viewModel?.speechLabel?.value = timeCountStr

        binding.countdownText.text = timeCountStr
        binding.countdownText.visibility = View.VISIBLE
        binding.listenText.visibility = View.VISIBLE
        binding.subtitleText?.visibility = View.GONE

        // Falls back to the device locale when the listening locale is unset or its tag is empty.
        val listenLangTag =
            listenLocale()?.value?.toLanguageTag()?.takeIf { it.isNotEmpty() }
                ?: Locale.getDefault().toLanguageTag()
        val text = TextFormatter.format(R.string.v_listen, binding.root.context, listenLangTag, null, null)
        // An empty or null format result leaves the text blank instead of showing a bare "...".
        binding.listenText.text = if (text.isNullOrEmpty()) "" else "$text..."
    }

    override fun showRecordError(content: String?, tip: String?) {
        Log.i("FaceToFace", "recordError, right, contentMsg:$content, tipMessage:$tip")

        binding.countdownText.visibility = View.GONE
        // The subtitle view is optional. Without it, listenText stays visible and carries the
        // error itself.
        if (binding.subtitleText != null) {
            binding.listenText.visibility = View.INVISIBLE
        }
        binding.subtitleText?.visibility = View.VISIBLE

        // The tip panel appears only when both strings are non-empty. Otherwise content wins
        // whenever it is non-null, even if empty, and tip is the fallback.
        if (tip.isNullOrEmpty() || content.isNullOrEmpty()) {
            binding.tipText.visibility = View.GONE
            binding.tipContainer.visibility = View.GONE

            binding.listenText.text = content ?: tip ?: ""
            binding.subtitleText?.text = content ?: tip ?: ""
        } else {

            binding.listenText.text = content ?: ""
            binding.subtitleText?.text = content ?: ""

            binding.tipText.text = tip
            binding.tipText.visibility = View.VISIBLE
            binding.tipContainer.visibility = View.VISIBLE
        }

    }
}
