/*
 * Connects the screen to the speech service and to the history store. play starts reading text
 * aloud and reports progress through playState. The callback is attached on resume and detached on
 * release or when the view model is cleared, so only an attached model hears service progress.
 * saveTranslation turns a finished result into a stored row, and loadHistory returns the stored
 * translations, oldest first.
 */
package app.facetoface

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.App
import com.cylerex.translate.face.TranslateService
import com.hiservice.aidl.UtteranceProgressCallback
import history.HistoryItem
import language.LanguageStore
import java.util.Locale

/** Saves and lists the translations, and reads one out, following the speech service while resumed. */
class TranslateViewModel(private val app: Application) : AndroidViewModel(app) {

    val playState = MutableLiveData<PlayState>()

    /**
     * The service callbacks use postValue, which may be called off the main thread. play and pause
     * set value directly, so they must run on the main thread.
     */
    private val callback = object : UtteranceProgressCallback.Stub() {
        override fun onStart(s: String?) = playState.postValue(PlayState.PLAYING)
        override fun onDone(s: String?) = playState.postValue(PlayState.STOPPED)
        override fun onError(s: String?) = playState.postValue(PlayState.ERROR)
    }

    fun play(text: String, language: String) {
        // When the service refuses to start speaking, playState becomes ERROR at once.
        if (!TranslateService.getInstance().startSpeak(text, language)) {
            playState.value = PlayState.ERROR
        }
    }

    fun resume() {
        TranslateService.getInstance().addCallback(callback)
    }

    fun pause() {
        // Only a running playback is stopped; with nothing playing, playState keeps its value.
        if (TranslateService.getInstance().isSpeaking()) {
            TranslateService.getInstance().stopSpeak()
            playState.value = PlayState.STOPPED
        }
    }

    fun release() {
        TranslateService.getInstance().removeCallback(callback)
    }

    fun loadHistory(): List<HistoryItem> = App.historyStore().translations()

    /**
     * Saves a finished translation of [sourceText] and returns its row, which stands on the left when
     * it was translated from the stored source language; null when the translation failed.
     */
    fun saveTranslation(state: Int, result: String?, sourceLanguages: String?, targetLanguages: String?, sourceText: String?): HistoryItem? {
        // A non-zero state, or an empty result or language, counts as a failure: nothing is stored
        // and null is returned.
        if (state != 0 || result.isNullOrEmpty() || sourceLanguages.isNullOrEmpty() || targetLanguages.isNullOrEmpty()) {
            return null
        }
        val source = Locale.forLanguageTag(sourceLanguages)
        val target = Locale.forLanguageTag(targetLanguages)
        // Only the language subtags are compared. A source of "en-US" against a stored "en" gives
        // type 0, the left side; a source of "zh" gives 1, the right side.
        val type = if (source.language == LanguageStore.getSourceLocale(app).language) 0 else 1
        // Status 0 keeps the row among translations(), below the guides' statuses. The id is
        // assigned later by addItem.
        val item = HistoryItem(
            sourceText, result, type, 0, 0, sourceLanguages, source.displayName, targetLanguages, target.displayName, false, 0
        )
        App.historyStore().addItem(item)
        return item
    }

    override fun onCleared() {
        release()
    }

    enum class PlayState {
        PLAYING,
        STOPPED,
        ERROR
    }
}
