/*
 * Base of every conversation row holder. bindGuide fills the row from a HistoryItem. The adapter
 * registers itself through setAdapter, so subclasses can reach it as owner. showTimeCount and
 * showRecordError do nothing unless overridden, so they can be called on any row.
 */
package conversation

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import history.HistoryItem

/** A row of the conversation list. Only the pending rows show a countdown or a recording error. */
abstract class BaseHolder(binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root) {
    /** The adapter that binds this row. */
    protected var owner: ConversationAdapter? = null

    fun setAdapter(adapter: ConversationAdapter) {
        owner = adapter
    }

    abstract fun bindGuide(guide: HistoryItem?, position: Int)

    open fun showTimeCount(timeCount: Int) {}

    open fun showRecordError(content: String?, tip: String?) {}
}
