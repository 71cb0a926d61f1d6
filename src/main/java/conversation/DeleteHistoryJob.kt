/*
 * Deletes one history item from the store, then reloads the guides.
 */
package conversation

import app.App
import history.HistoryItem

class DeleteHistoryJob(private val item: HistoryItem) {

	fun run() {
		App.historyStore().delete(item)
		GuideUtil.getInstance().reloadGuides()
	}
}
