/*
 * Fallback holder whose guide binding does nothing.
 */
package conversation

import databinding.SimpleBinding
import history.HistoryItem

class UnknownHolder(binding: SimpleBinding) : BaseHolder(binding) {
    override fun bindGuide(guide: HistoryItem?, position: Int) {
    }
}
