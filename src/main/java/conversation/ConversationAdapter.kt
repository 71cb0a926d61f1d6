/*
 * Drives the face-to-face conversation list. History items appear as left or right text rows, and
 * while pendingSide is set one extra row after them shows the side that is speaking or awaiting a
 * translation. Callers move it between states with showNewItem, startPendingAnswer,
 * updateCountDown, recordError and addItem; each of these but updateCountDown first drops
 * transient guide rows, and addItem ends the pending row. The pending fields hold the state that
 * onBindViewHolder and the saying holders render, and the holders made for that row are kept so
 * the countdown and errors can be shown without a rebind.
 */
package conversation

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.master.R
import databinding.FaceToFaceBinding
import databinding.LeftSayingBinding
import databinding.LeftTextBinding
import databinding.RightTextBinding
import databinding.SimpleBinding
import history.HistoryItem
import i18n.TextFormatter
import ui.Highlighter

// 支持语音面对面对话：展示对话列表。
class ConversationAdapter(var items: ArrayList<HistoryItem>?, val viewModel: ConversationViewModel, val recyclerView: RecyclerView) : RecyclerView.Adapter<BaseHolder>() {

	/**
	 * Null means there is no pending row; true puts it on the left as TYPE_LEFT_SAYING and false
	 * on the right, and either adds one to getItemCount.
	 */
	var pendingSide: Boolean? = null
	var pendingCount: Int? = null
	var pendingError: String? = null
	var pendingSourceText: String? = null
	/**
	 * Set in onCreateViewHolder to the holder made for that saying type, and reused by
	 * updateCountDown and recordError to update the visible pending row in place.
	 */
	var leftSayingHolder: LeftSayingHolder? = null
	var rightSayingHolder: RightSayingHolder? = null
	var insertMode = false
	// 待应答状态
	var answerPending = false
	var pendingAnswer: TranslatingInfo? = null

	private fun isTransient(item: HistoryItem): Boolean {
		// Rows with either of these two status values are transient: every state change below
		// except updateCountDown removes them before the list is shown again.
		return item.status == Int.MAX_VALUE || item.status == Int.MAX_VALUE - 1
	}


	fun removeTransientItems() {
		// Matches are collected first and removed in one call; with a null list nothing happens.
		items?.filter { isTransient(it) }?.let { list ->
			if (list.isNotEmpty()) {
				items?.removeAll(list)
			}
		}
	}

	fun hasTransientItems(): Boolean {
		return items?.any { isTransient(it) } == true
	}

	override fun getItemCount(): Int {
		// The pending row sits after all items: 4 items with pendingSide set give 5, with the
		// pending row at position 4.
		return (items?.size ?: 0) + if (pendingSide != null) 1 else 0
	}

	override fun getItemViewType(position: Int): Int {
		// 根据类型返回相应的类型值
		val item = items?.getOrNull(position)
		// Positions inside the list map item.type 0 and 1 to left and right text and any other
		// type to the placeholder; the one position past the list is the pending row.
		if (item != null) {
			return when (item.type) {
				0 -> TYPE_LEFT_TEXT
				1 -> TYPE_RIGHT_TEXT
				else -> TYPE_PLACEHOLDER
			}
		} else if (pendingSide != null) {
			return if (pendingSide == true) TYPE_LEFT_SAYING else TYPE_RIGHT_SAYING
		}
		return TYPE_PLACEHOLDER
	}

	companion object {
		private const val TYPE_PLACEHOLDER = 0
		private const val TYPE_LEFT_TEXT = 1
		private const val TYPE_RIGHT_TEXT = 2
		private const val TYPE_LEFT_SAYING = 3
		private const val TYPE_RIGHT_SAYING = 4

		@JvmStatic
		fun updateList(adapter: ConversationAdapter, list: ArrayList<HistoryItem>?) {
			adapter.updateList(list, true)
		}

	}

	@SuppressLint("NotifyDataSetChanged")
	fun updateList(list: ArrayList<HistoryItem>?, notify: Boolean) {
		Log.i("sensi","updatelist------"+list)
		// The adapter keeps the given list object itself, so addItem and removeTransientItems
		// change that same list.
		items = list
		if (notify) {
			notifyDataSetChanged()
		}
	}

	@SuppressLint("NotifyDataSetChanged")
	fun showNewItem(left: Boolean?, count: Int?, recyclerView: RecyclerView) {
		// 重置待应答状态，进入常规展示。
		answerPending = false
		pendingAnswer = null

		removeTransientItems()
		pendingSide = left
		pendingCount = count
		pendingError = null
		insertMode = true
		// A full refresh: the guides may have gone and a pending row may already stand there, so an
		// insert would not match the list. itemCount includes the pending row, at itemCount - 1.
		notifyDataSetChanged()
		recyclerView.scrollToPosition(itemCount - 1)
	}

	@SuppressLint("NotifyDataSetChanged")
	fun startPendingAnswer(left: Boolean?, source: String?, error: String?, recyclerView: RecyclerView) {
		// 进入加载态模式。
		answerPending = true
		// The pending answer falls back to the left side. pendingSide stays null in that case, so no
		// pending row is shown.
		pendingAnswer = TranslatingInfo(source, left ?: true)

		removeTransientItems()
		pendingSide = left
		pendingCount = null
		pendingSourceText = source
		pendingError = error
		// insertMode alternates on each call; while it is set, bound rows are highlighted. The
		// refresh is full, as the pending row may be new or already there.
		insertMode = !insertMode
		notifyDataSetChanged()
		recyclerView.postDelayed({
			recyclerView.scrollToPosition(itemCount - 1)
		}, 100)
	}

	@SuppressLint("NotifyDataSetChanged")
	fun addItem(item: HistoryItem?, recyclerView: RecyclerView) {
		insertMode = false
		answerPending = false
		pendingAnswer = null

		removeTransientItems()
		pendingSide = null
		pendingCount = null
		pendingSourceText = null
		pendingError = null

		// With a null item or a null list, or one already in the list, the pending row is cleared and
		// the view only refreshes.
		if (item != null && items != null) {
			// findLast compares ids, so an item whose id is already present is not added twice.
			if (items?.findLast { it.id == item.id } == null) {
				items?.add(item)
			}
		}

		// pendingSide was cleared above, so itemCount - 1 is now the last history item rather than
		// the pending row.
		recyclerView.scrollToPosition(itemCount - 1)
		notifyDataSetChanged()
	}

	fun updateCountDown(count: Int?, recyclerView: RecyclerView) {
		pendingCount = count
		pendingSide?.let { left ->
			val manager = recyclerView.layoutManager
			if (manager is LinearLayoutManager) {
				// If the pending row at itemCount - 1 is not fully visible, it is rebound instead
				// of updated through the kept holder; e.g. with 6 rows and the last fully visible
				// at 4, position 5 is notified and onBindViewHolder shows the new pendingCount.
				val lastPosition = manager.findLastCompletelyVisibleItemPosition()
				Log.v("FaceToFace", "updateCountDown, lastPosition:" + lastPosition + ", count:" + (itemCount - 1))
				if (lastPosition != itemCount - 1) {
					notifyItemChanged(itemCount - 1)
					return
				}
			}
			if (left) {
				// A null count leaves the shown count as it is.
				count?.let { leftSayingHolder?.showTimeCount(it) }
			} else {
				count?.let { rightSayingHolder?.showTimeCount(it) }
			}
		}
	}

	@SuppressLint("NotifyDataSetChanged")
	fun recordError(errorMessage: String, recyclerView: RecyclerView) {
		insertMode = false
		answerPending = false
		pendingAnswer = null
		// Guides that go are refreshed away; the pending row is then updated as below.
		if (hasTransientItems()) {
			removeTransientItems()
			notifyDataSetChanged()
		}

		// An empty message is replaced with the default error in the current side's language.
		val normalizedError = if (errorMessage.isEmpty()) {
			TextFormatter.format(R.string.v_text_translat_error, recyclerView.context,
				viewModel.currentLanguageTag, "Please try again later")
		} else errorMessage
		// Stored so that a later rebind of the pending row shows the error too.
		pendingError = normalizedError

		val manager = recyclerView.layoutManager
		// Same visibility check as updateCountDown: a pending row that is not fully visible is
		// rebound, otherwise the kept holder shows the error at once. With no pending row the
		// error is only stored.
		if (pendingSide != null && manager is LinearLayoutManager) {
			val lastPosition = manager.findLastCompletelyVisibleItemPosition()
			Log.v("FaceToFace", "recordError, lastPosition:" + lastPosition + ", count:" + (itemCount - 1))
			if (lastPosition != itemCount - 1) {
				notifyItemChanged(itemCount - 1)
				return
			}
		}
		pendingSide?.let {
			if (it) {
				leftSayingHolder?.showRecordError(pendingSourceText, normalizedError)
			} else {
				rightSayingHolder?.showRecordError(pendingSourceText, normalizedError)
			}
		}
	}

	@SuppressLint("NotifyDataSetChanged")
	fun refresh() {
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
		val inflater = LayoutInflater.from(parent.context)
		return when (viewType) {
			TYPE_LEFT_TEXT -> {
				val binding: LeftTextBinding = DataBindingUtil.inflate(
					inflater,
					R.layout.mol_item_conversation_left_text,
					parent,
					false
				)
				binding.viewModel = viewModel
				LeftTextHolder(binding)
			}

			TYPE_LEFT_SAYING -> {
				val binding: LeftSayingBinding = DataBindingUtil.inflate(
					inflater,
					R.layout.mol_item_conversation_left_saying,
					parent,
					false
				)
				binding.viewModel = viewModel
				// also records the new holder; each creation of this type overwrites the field, so
				// only the latest holder is kept.
				LeftSayingHolder(binding).also { leftSayingHolder = it }
			}

			TYPE_RIGHT_TEXT -> {
				val binding: RightTextBinding = DataBindingUtil.inflate(
					inflater,
					R.layout.mol_item_conversation_right_text,
					parent,
					false
				)
				binding.viewModel = viewModel
				RightTextHolder(binding)
			}

			TYPE_RIGHT_SAYING -> {
				val binding: FaceToFaceBinding = DataBindingUtil.inflate(
					inflater,
					R.layout.mol_item_conversation_right_saying,
					parent,
					false
				)
				binding.viewModel = viewModel
				RightSayingHolder(binding).also { rightSayingHolder = it }
			}

			else -> {
				val binding: SimpleBinding = DataBindingUtil.inflate(
					inflater,
					R.layout.mol_item_conversation_unknown,
					parent,
					false
				)
				UnknownHolder(binding)
			}

		}
	}

	override fun onBindViewHolder(holder: BaseHolder, position: Int) {
		// item is null for the pending row, whose position lies past the end of the list.
		holder.setAdapter(this)
		val item = items?.getOrNull(position)
		holder.bindGuide(item, position)
		// While a pending row exists, these pending values are applied to each bound holder, not
		// only the pending row: the highlight in insertMode, the countdown if set and the error if
		// set.
		pendingSide?.let {
			if (insertMode) {
				Highlighter.highlight(holder.itemView)
			}
			pendingCount?.let { count ->
				holder.showTimeCount(count)
			}
			pendingError?.let {
				holder.showRecordError(pendingSourceText, it)
			}
		}
	}
}
