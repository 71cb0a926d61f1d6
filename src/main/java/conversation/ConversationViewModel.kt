/*
 * Backs the conversation screen with LiveData streams for text, history, scrolling, translations
 * and loading, most wrapped in Event, plus the actions bound rows reach through their viewModel.
 * Playback and speech pausing go through the inherited FaceToFaceViewModel members. Selection is a
 * map keyed by item id that holds at most one entry, cleared on each markSelected and in
 * onCleared.
 */
package conversation

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.facetoface.FaceToFaceViewModel
import com.cylerex.datareport.report.DataAnalysisHelper
import com.cylerex.translate.face.TranslateService
import event.Event
import history.HistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConversationViewModel(private val ctx: Application) : FaceToFaceViewModel(ctx) {
	val textLive = MutableLiveData<String>()
	val historyEvents = MutableLiveData<Event<HistoryItem>>()
	val historyList = MutableLiveData<List<HistoryItem>>()
	val selectedMap = HashMap<Int, Boolean>()
	val positionLive = MutableLiveData<Pair<Int, Int>>()

	val scrollEvents = MutableLiveData<Event<Boolean>>()
	val translationEvents = MutableLiveData<Event<Pair<String, Boolean>>>()

	private val loadingEvents = MutableLiveData<Event<Boolean>>()
	val loadingState: MutableLiveData<Event<Boolean>> = loadingEvents

	fun togglePlay(info: HistoryItem) {
		// The flag is flipped before the coroutine starts, and toggleHistoryPlayback reads the new
		// value to choose between playing and pausing.
		info.setPlaying(!info.isPlaying())
		viewModelScope.launch {
			toggleHistoryPlayback(info, this@ConversationViewModel)
		}
	}

	fun copyItem(info: HistoryItem) {
		copyToClipboard(info.text)
		DataAnalysisHelper.logEvent(ctx, "FA_result_copy")
	}
	fun selectItem(info: HistoryItem) {
		pauseSpeech()
		historyEvents.setValue(Event(info))
	}
	fun playItem(info: HistoryItem, position: Int) {
		// Runs on the IO dispatcher, so scrollEvents uses postValue rather than setValue. Speech
		// is paused only when a different position is chosen while something is speaking.
		viewModelScope.launch(Dispatchers.IO) {
			if (selectedIndex != position && TranslateService.getInstance().isSpeaking()) {
				pauseSpeech()
			}
			scrollEvents.postValue(Event(true))
			playHistoryItem(info, position)
			DataAnalysisHelper.logEvent(ctx, "FA_result_Voice_broadcast")
		}
	}
	fun markSelected(history: HistoryItem, state: Boolean) {
		// Clearing first keeps a single entry; with state false the id is still stored, so
		// getFirstSelectedId returns it while isSelected gives false.
		selectedMap.clear()
		selectedMap[history.id] = state
	}
	fun isSelected(history: HistoryItem): Boolean {
		return selectedMap[history.id] ?: false
	}
	fun getFirstSelectedId(): Int {
		// Gives -1 when nothing has been selected.
		return selectedMap.keys.firstOrNull() ?: -1
	}
	override fun onCleared() {
		super.onCleared()
		selectedMap.clear()
	}
	fun postTranslation(txt: String, left: Boolean) {
		translationEvents.postValue(Event(txt to left))
	}
	fun showLoading() {
		// setValue must be called on the main thread, unlike the postValue calls above.
		loadingEvents.setValue(Event(true))
	}
	fun hideLoading() {
		loadingEvents.setValue(Event(false))
	}

}

/** Reads [info]'s translation out, or pauses it, as the playing flag that togglePlay flipped says. */
fun toggleHistoryPlayback(info: HistoryItem, vm: ConversationViewModel) {
	if (info.isPlaying()) {
		vm.playHistoryItem(info, vm.selectedIndex)
	} else {
		vm.pauseSpeech()
	}
}
