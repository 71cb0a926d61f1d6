/*
 * Holds the state of a two-sided face-to-face translation screen: the source and target locales,
 * their display names, text translation and speech playback of history items. At creation the
 * default locales are loaded on the IO dispatcher and posted to observers, then names are resolved
 * and ready is posted. Language changes set the locale at once, then store it, refresh names and
 * log analytics in the background. A speech-progress callback is registered after all properties
 * are initialized and removed in onCleared, and it turns engine events into playbackState and
 * one-shot speechEvents.
 */
package app.facetoface

import analytics.Analytics
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.hiservice.aidl.UtteranceProgressCallback
import com.hiservice.connect.HiServiceConnection
import com.hiservice.connect.isLanguageAvailable
import com.cylerex.lib.language.open.isHiOs
import com.cylerex.master.R
import com.cylerex.master.ui.main.CommunicationActivity
import com.cylerex.translate.face.CompleteTextResult
import com.cylerex.translate.face.TranslateService
import com.cylerex.translate.face.common.Constants
import conversation.ConversationViewModel
import conversation.GuideUtil
import event.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import language.LanguageStore
import history.HistoryItem
import model.LanguageInfo2
import java.util.Collections
import java.util.Locale

open class FaceToFaceViewModel(ctx: Application) : AndroidViewModel(ctx) {

    private val appContext: Application = ctx
    private var languagePrefs: SharedPreferences? = null

    /**
     * Both lists are used from IO coroutines (cleared in queryLanguages, passed to
     * saveHistoryEntries), so each single call on them goes through the synchronized wrapper.
     */
    private val sourceLanguageTags = Collections.synchronizedList(mutableListOf<String>())
    private val targetLanguageTags = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Posted true only once queryLanguages has finished, which follows the locale posts and the
     * name lookup in loadDefaultLanguages.
     */
    var ready = MutableLiveData<Boolean>()
    val sourceLocale = MutableLiveData<Locale>()
    val targetLocale = MutableLiveData<Locale>()
    var languageInfos = LanguageInfoLoader.load(ctx)

    var swapped = false

    val sourceName = MutableLiveData<String>()
    val targetName = MutableLiveData<String>()

    val speechLabel = MutableLiveData<String>()
    val playbackState = MutableLiveData<PlaybackState>()
    val translationResult = MutableLiveData<Event<Result<CompleteTextResult>>>()
    /**
     * Picks which locale currentLanguageTag reports and which way translateText translates.
     */
    var direction = CommunicationActivity.LanguageSide.SOURCE
    private var fromKeyboard = false

    /** The language tag of the side that is speaking or typing (see direction). */
    val currentLanguageTag: String?
        get() = (if (direction == CommunicationActivity.LanguageSide.SOURCE) sourceLocale else targetLocale).value?.toLanguageTag()

    var sourceText = ""
    var targetText = ""

    val moduleName = "mol"
    val trackingType = 1
    /**
     * Posted true after the defaults load and after every source or target change; no code here
     * posts false.
     */
    val changed = MutableLiveData<Boolean>()

    /**
     * Stays -1 until a history item starts speaking, then holds that item's list position.
     */
    var selectedIndex = -1
    val speechEvents = MutableLiveData<Event<PlaybackState>>()

    val analyticsId = 256660000009L

    val positionLiveData = MutableLiveData<Int>()

    // Runs before the speech callback below is created.
    init {
        loadDefaultLanguages()
    }

    /**
     * If the stored source is English, the target is read with "et" as its fallback; any other
     * source reads the stored target as is.
     */
    fun loadDefaultLanguages() {
        viewModelScope.launch(Dispatchers.IO) {
            LanguageStore.ensureDefaults(appContext)
            val sl = LanguageStore.getSourceLocale(appContext)
            val tl = if (Locale.ENGLISH.toLanguageTag() == sl.toLanguageTag()) {
                LanguageStore.getTargetLocaleWithDefault(appContext, "et")
            } else {
                LanguageStore.getTargetLocale(appContext)
            }
            // postValue is used because this runs on the IO dispatcher. The values reach observers
            // later, not before the next lines. The target comes first, so that the source
            // observer's updateLanguageNames() reads both.
            targetLocale.postValue(tl)
            sourceLocale.postValue(sl)

            val key =
                if (isHiOs()) "Ella Translate" else "Folax Translate"
            GuideUtil.getInstance()
                .fetchGuides(appContext.applicationContext, sl.language, tl.language, key)
            changed.postValue(true)
            // The language codes are passed explicitly because the posted locales may not have
            // reached sourceLocale and targetLocale yet, so the fallbacks in updateLanguageNames
            // could read stale or null values.
            updateLanguageNames(sl.language, tl.language)
            queryLanguages()
        }
    }

    /**
     * Called last in loadDefaultLanguages, so ready signals that locales, guides and names have
     * all been requested.
     */
    private suspend fun queryLanguages() = withContext(Dispatchers.IO) {
        sourceLanguageTags.clear()
        targetLanguageTags.clear()
        ready.postValue(true)
    }

    fun updateLanguageVoice(
        info: LanguageInfo2,
        isFrom: Boolean
    ) {
        val tag = info.languageTag
        if (isFrom) {
            viewModelScope.launch(Dispatchers.IO) {
                saveHistoryEntries(tag, sourceLanguageTags)
            }
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                saveHistoryEntries(tag, targetLanguageTags)
            }
        }
    }

    /**
     * findLast means that when several entries share a tag, the last one in languageInfos is used;
     * an unknown tag does nothing.
     */
    fun selectLanguage(languageTag: String, isFrom: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val language = languageInfos.findLast { it.languageTag == languageTag }
            language?.also {
                updateLanguageVoice(it, isFrom)

            }
        }
    }

    /**
     * The fallback tags are captured on the calling thread before the coroutine starts. A null
     * argument uses the current locale's language, and a tag with no matching entry yields an
     * empty name.
     */
    fun updateLanguageNames(sourceLanguageTag: String? = null, targetLanguageTag: String? = null) {
        val sourceTag = sourceLanguageTag ?: sourceLocale.value?.language
        val targetTag = targetLanguageTag ?: targetLocale.value?.language
        viewModelScope.launch(Dispatchers.IO) {
            val sl = languageInfos.findLast { it.languageTag == sourceTag }?.displayName ?: ""
            val tl = languageInfos.findLast { it.languageTag == targetTag }?.displayName ?: ""
            sourceName.postValue(sl)
            targetName.postValue(tl)
        }
    }

    fun changeSourceLanguage(languageTag: String, voice: String? = null) {
        // setValue must run on the main thread, so this method must be called from there;
        // observers see the new locale before it is stored.
        sourceLocale.value = Locale.forLanguageTag(languageTag)
        viewModelScope.launch(Dispatchers.IO) {
            LanguageStore.storeSourceTag(appContext, languageTag)
            if (voice == null) {
                updateLanguageNames()
            }
            // The target for the log is read back from the store, not from targetLocale.
            logTranslation(languageTag, LanguageStore.getTargetLocale(appContext).language)
        }
        changed.postValue(true)
    }

    fun changeTargetLanguage(languageTag: String, voice: String? = null) {
        targetLocale.value = Locale.forLanguageTag(languageTag)
        viewModelScope.launch(Dispatchers.IO) {
            LanguageStore.storeTargetTag(appContext, languageTag)
            if (voice == null) {
                updateLanguageNames()
            }
            logTranslation(LanguageStore.getSourceLocale(appContext).language, languageTag)
        }
        changed.postValue(true)
    }


    /**
     * Shows a short toast after copying, so it must run where a toast can be shown.
     */
    fun copyToClipboard(text: String) {
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Label", text))
        Toast.makeText(getApplication<Application>(), R.string.copied_toast_translation, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Reads the stored locales synchronously on the caller's thread, so unlike the other lookups
     * it is not moved to IO.
     */
    fun getTranslationHistory(): ArrayList<HistoryItem>? {
        val sl = LanguageStore.getSourceLocale(appContext)
        val tl = LanguageStore.getTargetLocale(appContext)
        val key =
            if (isHiOs()) "Ella Translate" else "Folax Translate"
        return GuideUtil.getInstance()
            .buildGuides(appContext.applicationContext, sl.language, tl.language, key)
    }

    fun refreshHistory() {
        viewModelScope.launch(Dispatchers.IO) {
        }
    }

    fun loadSuggestions() {
        viewModelScope.launch(Dispatchers.IO) {
        }
    }

    /**
     * Acts as a toggle: while anything is speaking, a tap only pauses. Otherwise it speaks the
     * item's target text in the language part of dstCode, so "zh-CN" is spoken as "zh".
     */
    fun playHistoryItem(history: HistoryItem, position: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            if (TranslateService.getInstance().isSpeaking()) {
                pauseSpeech()
                return@launch
            }

            val speak = TranslateService.getInstance().startSpeak(
                history.targetText,
                Locale.forLanguageTag(history.dstCode).language,
            )
            if (!speak) {
                viewModelScope.launch(Dispatchers.Main) {
                }
                return@launch
            } else {
                selectedIndex = position
                speechEvents.postValue(Event(PlaybackState.START))
            }
        }
    }

    /**
     * Does nothing if the engine is idle; otherwise it stops speech and reports PAUSE as both
     * lasting state and one-shot event.
     */
    fun pauseSpeech() {
        viewModelScope.launch(Dispatchers.IO) {
            if (!TranslateService.getInstance().isSpeaking()) {
                return@launch
            }
            TranslateService.getInstance().stopSpeak()
            playbackState.postValue(PlaybackState.PAUSE)
            speechEvents.postValue(Event(PlaybackState.PAUSE))
        }
    }

    /**
     * With source "en", target "de" and direction SOURCE the swap gives en to de; with direction
     * TARGET it stays de to en. Empty strings are sent for a locale that is not set yet.
     */
    fun translateText(txt: String): LiveData<Result<CompleteTextResult>> {
        var from = targetLocale.value?.language ?: ""
        var to = sourceLocale.value?.language ?: ""
        // Text entered on the source side is translated from the source language.
        if (direction == CommunicationActivity.LanguageSide.SOURCE) {
            to = from.also { from = to }
        }
        // The history save is started on IO and does not delay the translation request.
        selectLanguage(from, true)
        selectLanguage(to, false)
        Log.i(
            "FaceToFace",
            "translateText--->sourceLanguageTag:$from targetLanguageTag:$to txt:$txt"
        )
        return TranslateService.getInstance().translateFromText(
            txt,
            from,
            to,
        )
    }

    /**
     * Must be declared above the init block that registers it, because property initializers and
     * init blocks run in source order.
     */
    val connection = object : UtteranceProgressCallback.Stub() {
        override fun onStart(s: String?) {
            playbackState.postValue(PlaybackState.START)
            speechEvents.postValue(Event(PlaybackState.START))
        }

        override fun onDone(s: String?) {
            playbackState.postValue(PlaybackState.END)
            speechEvents.postValue(Event(PlaybackState.END))
        }

        // Errors end the one-shot event stream but leave playbackState unchanged.
        override fun onError(s: String?) {
            speechEvents.postValue(Event(PlaybackState.END))
        }
    }

    init {
        TranslateService.getInstance().addCallback(connection)
    }

    /** Whether the text being translated was typed rather than spoken. */
    fun setFromKeyboard(fromKeyboard: Boolean) {
        this.fromKeyboard = fromKeyboard
    }

    fun isTextTranslation(): Boolean = fromKeyboard

    private suspend fun saveHistoryEntries(languageTag: String, tags: List<String>) {
        withContext(Dispatchers.IO) {

        }
    }

    /**
     * Returns at once when analytics is disabled for analyticsId, so no bundle is built.
     */
    fun logTranslation(first: String?, second: String?) {
        if (!Analytics.isEnabled(analyticsId)) {
            return
        }
        val params = Bundle().apply {
            putString("act", "face")
            putString("lan1", first)
            putString("lan2", second)
        }
        // The logger is looked up reflectively; any failure is ignored.
        try {
            // The null receiver means a static log method is expected; a missing logger class ends
            // the chain quietly through the safe calls.
            Analytics.loggerClass?.getDeclaredMethod(
                "log", Long::class.java, String::class.java, Int::class.java, Bundle::class.java
            )?.invoke(
                null, analyticsId, moduleName, trackingType, params
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Opens the preferences file on first access and returns the same cached instance afterwards.
     */
    private val preferences: SharedPreferences
        get() {
            if (languagePrefs == null) {
                languagePrefs = appContext.getSharedPreferences(
                    "sp_language_src_dst",
                    Context.MODE_PRIVATE
                )
            }
            return languagePrefs!!
        }


    override fun onCleared() {
        super.onCleared()
        // Unregisters the callback so the translate service no longer calls into this cleared
        // instance.
        TranslateService.getInstance().removeCallback(connection)
        viewModelScope.launch(Dispatchers.IO) {
        }
    }

    /**
     * Distinct from CommunicationActivity.LanguageSide, which is the type direction uses.
     */
    enum class LanguageSide {
        SOURCE,
        TARGET
    }

    /**
     * START and END come from the engine callback; PAUSE comes only from pauseSpeech.
     */
    enum class PlaybackState {
        START,
        PAUSE,
        END
    }

    companion object {
        fun resetDirection(side: LanguageSide) {
        }

        fun resetDefaultDirection() {
        }

        /**
         * Languages in noSupportVoiceLanguages are refused without asking the service; any other
         * language gets the service's availability answer. The log line queries availability again
         * in either case.
         */
        fun isVoiceSupported(targetLanguage: String): Boolean {
            val supported = if (Constants.noSupportVoiceLanguages.contains(targetLanguage)) {
                false
            } else {
                HiServiceConnection.isLanguageAvailable(targetLanguage)
            }
            Log.d(
                "FaceToFace",
                "isPlay: " + HiServiceConnection.isLanguageAvailable(targetLanguage) +
                        ",language:" + targetLanguage
            )
            return supported
        }

        /**
         * Passes a null voice, the value the change methods here treat as a request to refresh
         * display names.
         */
        fun applySourceLanguage(vm: ConversationViewModel, sl: String) {
            vm.changeSourceLanguage(sl, null)
        }

        fun applyTargetLanguage(vm: ConversationViewModel, tl: String) {
            vm.changeTargetLanguage(tl, null)
        }
    }


}
