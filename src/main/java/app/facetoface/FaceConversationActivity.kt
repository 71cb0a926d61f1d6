/*
 * Runs a face-to-face conversation screen in which each side speaks or types in its own language,
 * and every translated turn appears as a row in a list. Voice input goes through the STSEngine,
 * which reports back through onEvent. A finished recognition is sent to the view model for
 * translation, and each result is saved through TranslateViewModel on an IO coroutine before the
 * adapter adds it on the main thread. LiveData streams in faceViewModel drive the per-locale
 * status strings, the header labels, the dimmed dialog layer and list refreshes. The recording
 * flag lives in recordingState and in the view tag of both speak buttons, and a 20-second Rx
 * countdown bounds each recording.
 */
package app.facetoface

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.lifecycleScope
import base.BaseBindingActivity
import base.ConversationBinding
import base.SystemBarHelper
import com.blankj.utilcode.util.SizeUtils
import com.cylerex.datareport.report.DataAnalysisHelper
import com.cylerex.lib.language.bean.LanguageInfo
import com.cylerex.lib.language.open.LanguageSelectDialog
import com.cylerex.lib.language.util.FoldUtils
import com.cylerex.lib.language.util.LangUtil
import com.cylerex.lib.language.util.getStringByCode
import com.cylerex.lib.language.viewModel.LDLanguageViewModel
import com.cylerex.master.R
import com.cylerex.master.ui.main.CommunicationActivity
import com.cylerex.master.ui.main.v2.TranslateEnlargeActivity
import com.cylerex.master.ui.mark.StarMarkActivity
import com.cylerex.master.utils.MyLinearLayoutManager
import com.cylerex.translate.face.TranslateService
import com.cylerex.translate.face.common.Constants
import com.cylerex.translate.face.common.Logcat
import com.cylerex.translate.face.stt.EventListener
import com.cylerex.translate.face.stt.STSEngine
import common.VibratorHelper
import common.getLocalizedString
import conversation.ConversationAdapter
import conversation.ConversationViewModel
import conversation.TranslatingInfo
import decoration.ItemDecorations
import event.Event
import history.HistoryItem
import input.DialogHolder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permission.PermissionUtils
import utils.DarkModeChecker
import utils.NetworkUtils

/**
 * Open so a host screen can override startPlayback and bindClickListeners, while most lifecycle
 * hooks are final. It implements EventListener because speechEngine is built with this activity as
 * its listener, so every recognition callback lands in onEvent.
 */
open class FaceConversationActivity :
    BaseBindingActivity<ConversationBinding>(),
    EventListener {

    /**
     * The same instance is handed to the adapter, the layout binding and the keyboard dialog. It
     * owns the locales, the direction, the history and every event stream observed in
     * observeViewModels.
     */
    val faceViewModel: ConversationViewModel by viewModels {
        AndroidViewModelFactory.getInstance(application)
    }
    /**
     * Used here only to load history and to turn each translation result into a saved HistoryItem.
     * Both calls run on Dispatchers.IO.
     */
    private val translateViewModel: TranslateViewModel by viewModels {
        AndroidViewModelFactory.getInstance(application)
    }

    /**
     * Created once in bindClickListeners. Before that it is null, and every use goes through ?. so
     * the call is skipped rather than failing.
     */
    private var adapter: ConversationAdapter? = null

    /**
     * Filled on the first call to obtainLanguageViewModel, so its two LiveData observers are
     * registered only once per activity.
     */
    private var languageViewModel: LDLanguageViewModel? = null

    private var audioManager: AudioManager? = null

    /**
     * Non-null once focus has been requested. requestAudioFocus returns early while it is set, so
     * focus is requested at most once per activity. onDestroy abandons focus with this same
     * listener.
     */
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * Written only through setRecognitionState. LISTENER makes isRecordingBusy report busy and
     * blocks the star button. COMPLATE makes the error branch of onEvent ignore a late error.
     */
    var translateStatus: CommunicationActivity.RecognitionState = CommunicationActivity.RecognitionState.EMPTY
    /**
     * Lazy, so the engine is built on first use with the application context rather than the
     * activity.
     */
    val speechEngine by lazy { STSEngine(applicationContext, this) }

    /**
     * Each source/target pair below holds one string resource localized into the source or target
     * locale. The locale observers in observeViewModels refill them on every emission, so they
     * stay empty until the first locale arrives.
     */
    var sourceErrorText: String = ""
    var targetErrorText: String = ""

    var sourceSpeechRecognitionText: String = ""
    var targetSpeechRecognitionText: String = ""

    var sourceRecognitionBusyText: String = ""
    var targetRecognitionBusyText: String = ""

    var sourceNoSpeechText: String = ""
    var targetNoSpeechText: String = ""

    var sourceListenText: String = ""
    var targetListenText: String = ""

    var sourceRecognizingText: String = ""
    var targetRecognizingText: String = ""

    var sourceTranslatingText: String = ""
    var targetTranslatingText: String = ""

    /**
     * Holds only the countdown subscription. startCountdown, translateText, showErrorByCode and
     * the stop paths clear it, which ends the running countdown.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }

    private var speechStarted: Boolean = false

    private var disposable: Disposable? = null

    /**
     * Observed in bindClickListeners to switch the speaking animations. setRecordingState writes
     * it with postValue, so when several values are posted before delivery, only the last reaches
     * the observer.
     */
    val recordingState = MutableLiveData(false)

    /**
     * Non-null only between a restore and the next ready emission.
     */
    private var pendingTranslation: TranslatingInfo? = null

    /**
     * Replaced each time the keyboard dialog is shown, whether by a tap or by a restore.
     * onSaveInstanceState and onBackPressed read it.
     */
    private var dialogHolder: DialogHolder? = null
    /**
     * Set by onRestoreInstanceState when the dialog was showing at save time. The first onResume
     * after that resets it to false, and later resumes only log the dialog's recording state.
     */
    private var isShow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme follows DarkModeChecker rather than the configuration's night-mode flag.
        if (DarkModeChecker.isDarkMode()) {
            setTheme(R.style.Theme_Translate)
        } else {
            setTheme(R.style.XOSTheme_Translate)
        }
        // A fresh start begins playback once the view model has loaded its languages, so the
        // host's codes are applied after the stored ones.
        if (savedInstanceState == null) {
            // Not registered on a restore, so a recreated screen does not play its start content
            // again. The restore path instead relies on the ready observer in observeViewModels to
            // resume a pending translation.
            faceViewModel.ready.observe(this) { startPlayback() }
        }
    }

    /**
     * Called once the screen is set up. A host screen overrides it to play what it was started
     * with.
     */
    open fun startPlayback() {
        // The default does nothing but log.
        Log.i("FaceToFace", "startPlayback")
    }

    final override fun getLayoutId() = R.layout.mol_activity_conversation_v2

    /**
     * Besides returning true, this sets the orientation as a side effect each time it is called.
     * Devices that FoldUtils reports as tablets may rotate freely, and all others are locked to
     * portrait.
     */
    final override fun isLightTheme(): Boolean {
        if (FoldUtils.isTabletType(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        return true
    }

    final override fun onResume() {
        super.onResume()
        // History is refreshed on every resume, before the dialog flag is checked.
        faceViewModel.refreshHistory()
        // isShow is consumed once, so only the resume that directly follows a restore takes the
        // first branch.
        if (isShow) {
            isShow = false
        } else {
            dialogHolder?.let {
                Log.v("Sky", "input dialog :resume:" + it.recordingState)
            }
        }
    }

    final override fun onPause() {
        // The dialog is hidden before super.onPause. Recognition is then cancelled and playback
        // paused, so no speech continues while the screen is in the background. loadSuggestions
        // also runs on every pause.
        dialogHolder?.hide()
        super.onPause()
        speechEngine.cancelSpeech()
        faceViewModel.pauseSpeech()
        faceViewModel.loadSuggestions()
    }

    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun bindClickListeners() {
        Log.d("FaceToFace", "onCreate")
        val recyclerView = binding.faceList
        // The null guard makes this block run once per activity, so a second call cannot add
        // another item decoration or replace the adapter. Saved history seeds the adapter
        // synchronously, and translateViewModel.loadHistory runs separately on IO.
        if (adapter == null) {
            val items = faceViewModel.getTranslationHistory()
            val adapter = ConversationAdapter(items, faceViewModel, recyclerView)
            val layoutManager = MyLinearLayoutManager(applicationContext)
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(ItemDecorations.SpaceDecoration(SizeUtils.dp2px(16f), SizeUtils.dp2px(20f)))
            recyclerView.adapter = adapter
            this.adapter = adapter
            lifecycleScope.launch(Dispatchers.IO) {
                translateViewModel.loadHistory()
            }
        }

        // 设置初始值
        val defaultTag = Locale.getDefault().toLanguageTag()
        // For a default tag such as "zh-TW", only "zh" is passed to getLocalizedString. A tag
        // without a hyphen, such as "en", is passed whole. "Enter the text" is the fallback text.
        binding.enterText.text = if (defaultTag.contains("-")) {
            val languageArray = defaultTag.split("-")
            R.string.v_enten_text.getLocalizedString(this, languageArray[0], "Enter the text")
        } else {
            R.string.v_enten_text.getLocalizedString(this, defaultTag, "Enter the text")
        }

        // Each posted recording value swaps the speaking animations for the current direction.
        recordingState.observe(this) { isRecording ->
            setSpeakingAnimation(isRecording)
        }
    }

    override fun finish() {
        super.finish()
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        // clear disposes the countdown but keeps the container reusable.
        compositeDisposable.clear()
        // Focus is abandoned only if requestAudioFocus ever ran, because only then is the listener
        // set.
        audioFocusListener?.let { audioManager?.abandonAudioFocus(it) }
    }

    final override fun init() {
        // The view model is bound before the observers and click listeners are registered.
        // audioManager is filled last, and it is only read from click handlers and focus changes.
        binding.vm = faceViewModel
        observeViewModels()
        bindClickListenersInternal()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // An analytics event is logged on every entry to the screen.
        DataAnalysisHelper.logEvent(this, "Face_enter")
    }

    final override fun onBackPressed() {
        // Back closes the innermost layer first: the keyboard dialog, then the dimmed dialog
        // layout with normal bar colors restored, and only then the screen itself.
        if (dialogHolder?.isShowing == true) {
            dialogHolder?.dismiss()
            return
        }
        if (binding.faceDialogDimAmount.visibility == View.VISIBLE) {
            binding.faceDialogLayout.setVisibility(View.GONE)
            binding.faceDialogDimAmount.setVisibility(View.GONE)
            SystemBarHelper.setBarColors(this, statusBarColor(), navigationBarColor(), isLightSystemBar())
            return
        }
        super.onBackPressed()
    }

    final override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // These keys are written by onSaveInstanceState only when a DialogHolder existed.
        // Otherwise the defaults apply, and isShow stays false.
        isShow = savedInstanceState.getBoolean("isShow", false)
        val inputText = savedInstanceState.getString("inputText", "")
        val inputSelection = savedInstanceState.getInt("inputSelection", 0)
        val isKeyboardShown = savedInstanceState.getBoolean("isKeyboardShown", true)
        val isSelectLeft = savedInstanceState.getBoolean("isSelectLeft", true)
        Log.d("Sky", "onRestoreInstanceState, isShow:$isShow")
        if (isShow) {
            Log.d("Sky", "onRestoreInstanceState, inputText:$inputText")
            Log.d("Sky", "onRestoreInstanceState, inputSelection:$inputSelection")
            Log.d("Sky", "onRestoreInstanceState, isKeyboardShown:$isKeyboardShown")
            Log.d("Sky", "onRestoreInstanceState, isSelectLeft:$isSelectLeft")
            // A new holder is shown with the saved text, caret position, keyboard visibility and
            // selected side, so the user returns to the same input state.
            val dialog = DialogHolder.create()
            dialogHolder = dialog
            dialog.show(
                this@FaceConversationActivity,
                layoutInflater,
                binding.faceDialogLayout,
                faceViewModel,
                inputText,
                inputSelection,
                isKeyboardShown,
                isSelectLeft
            )
        }
        // This flag mirrors the adapter's answerPending at save time.
        val isTranslating = savedInstanceState.getBoolean("isTranslating", false)
        if (isTranslating) {
            // Kept until ready emits. The view model may not be ready to resume
            // translating yet during restore.
            pendingTranslation = savedInstanceState.getSerializable("translatingInfo") as TranslatingInfo?
        }
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The dialog keys are written only when a holder exists. Local copies are logged under the
        // same names they are stored with.
        dialogHolder?.apply {
            val isShow = this.isShowing
            val inputText = this.getInputText()
            val inputSelection = this.getSelection()
            val isKeyboardShown = this.isKeyboardShown()
            val isSelectLeft = this.isSelectLeft()
            outState.putBoolean("isShow", isShow)
            outState.putString("inputText", inputText)
            outState.putInt("inputSelection", inputSelection)
            outState.putBoolean("isKeyboardShown", isKeyboardShown)
            outState.putBoolean("isSelectLeft", isSelectLeft)
            Log.d("Sky", "onSaveInstanceState, isShow:$isShow")
            Log.d("Sky", "onSaveInstanceState, inputText:$inputText")
            Log.d("Sky", "onSaveInstanceState, inputSelection:$inputSelection")
            Log.d("Sky", "onSaveInstanceState, isKeyboardShown:$isKeyboardShown")
            Log.d("Sky", "onSaveInstanceState, isSelectLeft:$isSelectLeft")
        }
        // translatingInfo is written only when the adapter has a pendingAnswer object, which
        // onRestoreInstanceState reads back as pendingTranslation.
        adapter?.apply {
            outState.putBoolean("isTranslating", answerPending)
            pendingAnswer?.let { outState.putSerializable("translatingInfo", it) }
        }
    }

    /**
     * Handles the speech-engine callbacks, keyed by integer type and named by their log labels.
     * Begin and partial keep the buttons in recording state, and end and finish clear it. Finish
     * also translates non-blank text and opens a pending answer row on the side the adapter
     * recorded.
     */
    final override fun onEvent(eventType: Int, bundle: Bundle?) {
        when (eventType) {
            100 -> {
                Logcat.d("EventListener", "CALLBACK_STT_READY")
                VibratorHelper.vibrate()
            }

            101 -> {
                Logcat.d("EventListener", "CALLBACK_STT_BEGIN")
                // LISTENER is set before the tags, so isRecordingBusy reports busy from this point
                // on.
                setRecognitionState(CommunicationActivity.RecognitionState.LISTENER)
                setRecordingState(true)
            }

            102 -> {
                // Partial text is only logged. It keeps the recording flag on but is not shown in
                // the list.
                val partialText = bundle?.getString("extra_stt_partial")
                if (!partialText.isNullOrEmpty()) {
                    Logcat.d("EventListener", "CALLBACK_STT_PARTIAL  text=$partialText")
                }
                setRecordingState(true)
            }

            103 -> {
                Logcat.d("EventListener", "CALLBACK_STT_END")
                setRecordingState(false)
                setRecognitionState(CommunicationActivity.RecognitionState.EMPTY)
            }

            104 -> {
                // COMPLATE is set first, so an error callback that follows this finish is dropped
                // by the error branch.
                setRecognitionState(CommunicationActivity.RecognitionState.COMPLATE)
                val text = bundle?.getString("extra_stt_partial")
                if (!text.isNullOrBlank()) {
                    // Marks this as a voice turn before the translation starts.
                    faceViewModel.setFromKeyboard(false)
                    translateText(text)
                }
                Logcat.d("EventListener", "CALLBACK_STT_FINISH  text=$text")
                setRecordingState(false)
                // Copied into a local val so the null check smart-casts, because the property is
                // mutable.
                val adapter = adapter
                val isLeft = adapter?.pendingSide
                if (adapter != null && isLeft != null) {
                    // A left row takes the source translating text, a right row the target one.
                    val translatingText = if (isLeft) {
                        sourceTranslatingText
                    } else {
                        targetTranslatingText
                    }
                    // text may still be null or blank here, and the pending row is started anyway.
                    adapter.startPendingAnswer(isLeft, text, translatingText, binding.faceList)
                }
            }

            108 -> {
                // Errors that arrive after a finished recognition are ignored
                val previousStatus = translateStatus
                setRecordingState(false)
                setRecognitionState(CommunicationActivity.RecognitionState.EMPTY)
                if (previousStatus == CommunicationActivity.RecognitionState.COMPLATE) {
                    return
                }
                // A missing bundle gives a null code, which falls to else. showErrorByCode(10)
                // then shows the speech-recognition text of the current side.
                val error = bundle?.getInt("extra_error_code")
                Logcat.d("EventListener", "CALLBACK_ERROR  error=$error")

                when (error) {
                    // Codes 1 and 2 also toast the network error. Code 1 additionally stops the
                    // two source-side voice animations, which the casts assume are
                    // AnimationDrawables.
                    1 -> {
                        (binding.voiceAnimation.drawable as AnimationDrawable).stop()
                        (binding.voiceAnimationRight.drawable as AnimationDrawable).stop()
                        Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
                        showErrorByCode(1)
                    }

                    2 -> {
                        Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
                        showErrorByCode(2)
                    }

                    // Codes 3, 4, 5 and 7 all reach the speech-recognition text in
                    // showErrorByCode, because only 6 and 8 have messages of their own.
                    3 -> showErrorByCode(3)

                    4 -> showErrorByCode(4)

                    5 -> showErrorByCode(5)

                    6 -> showErrorByCode(6)

                    7 -> showErrorByCode(7)

                    8 -> showErrorByCode(8)

                    // Code 9 shows nothing
                    9 -> Unit

                    else -> showErrorByCode(10)
                }
            }
        }
    }

    /**
     * Registers every view-model observer against this activity's lifecycle and is called once
     * from init. Each locale stream gets two observers: one refills the cached status strings and
     * one updates the header label and hint.
     */
    private fun observeViewModels() {
        // The translation saved across recreation resumes on the first ready emission. It
        // is then cleared, so later emissions don't resume it again.
        faceViewModel.ready.observe(this) {
            Log.d("-----------", "registerState translatingInfo = $pendingTranslation")
            pendingTranslation?.let { info ->
                faceViewModel.postTranslation(info.text ?: "", info.isSource)
                pendingTranslation = null
            }
        }
        // For a source of ja-JP, sourceListenText becomes the v_listen string resolved for ja-JP.
        // The other six source strings are filled the same way. updateLanguageNames runs only on
        // source changes.
        faceViewModel.sourceLocale.observe(this) { locale ->
            faceViewModel.updateLanguageNames()
            sourceErrorText = R.string.v_error.getLocalizedString(this, locale.toLanguageTag())
            sourceListenText = R.string.v_listen.getLocalizedString(this, locale.toLanguageTag())
            sourceSpeechRecognitionText = R.string.v_speech_recognition.getLocalizedString(this, locale.toLanguageTag())
            sourceTranslatingText = R.string.v_translating.getLocalizedString(this, locale.toLanguageTag())
            sourceRecognitionBusyText = R.string.v_recognition_busy.getLocalizedString(this, locale.toLanguageTag())
            sourceNoSpeechText = R.string.v_speech_no_put.getLocalizedString(this, locale.toLanguageTag())
            sourceRecognizingText = R.string.v_recognizing.getLocalizedString(this, locale.toLanguageTag())
        }
        faceViewModel.targetLocale.observe(this) { locale ->
            targetErrorText = R.string.v_error.getLocalizedString(this, locale.toLanguageTag())
            targetListenText = R.string.v_listen.getLocalizedString(this, locale.toLanguageTag())
            targetSpeechRecognitionText = R.string.v_speech_recognition.getLocalizedString(this, locale.toLanguageTag())
            targetTranslatingText = R.string.v_translating.getLocalizedString(this, locale.toLanguageTag())
            targetRecognitionBusyText = R.string.v_recognition_busy.getLocalizedString(this, locale.toLanguageTag())
            targetNoSpeechText = R.string.v_speech_no_put.getLocalizedString(this, locale.toLanguageTag())
            targetRecognizingText = R.string.v_recognizing.getLocalizedString(this, locale.toLanguageTag())
        }
        // Each event carries the input text and whether it came from the source side. The observer
        // returns early when getContentIfNotHandled gives null.
        faceViewModel.translationEvents.observe(this) { event ->
            val pair = event.getContentIfNotHandled() ?: return@observe
            val text = pair.first
            val isSource = pair.second
            // The pending row starts before the locales are checked. If either locale is unset,
            // the row appears but no translation request follows.
            adapter?.let {
                val translatingText = if (isSource) {
                    sourceTranslatingText
                } else {
                    targetTranslatingText
                }
                it.startPendingAnswer(isSource, text, translatingText, binding.faceList)
            }
            val sourceTag = faceViewModel.sourceLocale.value?.toLanguageTag() ?: return@observe
            val targetTag = faceViewModel.targetLocale.value?.toLanguageTag() ?: return@observe
            // For target-side input with a source of en and a target of fr, from is fr and to is
            // en.
            val from = if (isSource) sourceTag else targetTag
            val to = if (isSource) targetTag else sourceTag
            // textLive keeps the input so showTranslateResult can save it alongside the result.
            faceViewModel.textLive.postValue(text)
            faceViewModel.direction = if (isSource) {
                CommunicationActivity.LanguageSide.SOURCE
            } else {
                CommunicationActivity.LanguageSide.TARGET
            }
            faceViewModel.selectLanguage(from, true)
            faceViewModel.selectLanguage(to, false)
            // Each input event subscribes to a fresh LiveData from translateFromText. Results are
            // forwarded through translationResult, so one observer renders them.
            TranslateService.getInstance().translateFromText(text, from, to).observe(this) { result ->
                faceViewModel.translationResult.postValue(Event(result))
            }
        }
        faceViewModel.translationResult.observe(this) { event ->
            val result = event.getContentIfNotHandled() ?: return@observe
            // A failed result or a missing value becomes state 1 with null texts.
            // showTranslateResult then reports failure because the target language is empty.
            val value = result.getOrNull()
            showTranslateResult(
                value?.state ?: 1,
                value?.translationText,
                value?.targetLanguage,
                value?.sourceLanguage
            )
        }
        faceViewModel.speechEvents.observe(this) { event ->
            val status = event.getContentIfNotHandled() ?: return@observe
            Log.i("FaceToFace", "voice play status:$status, position:${faceViewModel.selectedIndex}")
            // Only the first three ordinals of the status refresh the list. Any other status is
            // only logged.
            when (status.ordinal) {
                0, 1, 2 -> adapter?.refresh()
            }
        }
        faceViewModel.sourceLocale.observe(this) { locale ->
            binding.sourceLanguageName.text = Locale.forLanguageTag(locale.toLanguageTag()).displayLanguage
            val stringId = LangUtil.getStringId(locale.toLanguageTag())
            binding.sourceHint.text = stringId.getStringByCode(binding.sourceHint.context, locale.toLanguageTag())
        }
        faceViewModel.targetLocale.observe(this) { locale ->
            binding.targetLanguageName.text = Locale.forLanguageTag(locale.toLanguageTag()).displayLanguage
            val stringId = LangUtil.getStringId(locale.toLanguageTag())
            binding.targetHint.text = stringId.getStringByCode(binding.targetHint.context, locale.toLanguageTag())
        }
        faceViewModel.historyEvents.observe(this) { event ->
            val record = event.getContentIfNotHandled() ?: return@observe
            // Opens the enlarged view with the trimmed translated text and its destination code.
            TranslateEnlargeActivity.TranslateEnlargeLauncher.start(this, record.targetText.trim(), record.dstCode)
        }
        faceViewModel.positionLive.observe(this) { pair ->
            if (pair != null) {
                adapter?.refresh()
            }
        }
        faceViewModel.changed.observe(this) { ready ->
            if (!ready) {
                return@observe
            }
            val adapter = adapter
            // The list is reloaded from history only when it is empty or holds transient rows. A
            // list made only of saved rows is left as it is.
            if (adapter != null && (adapter.itemCount == 0 || adapter.hasTransientItems())) {
                adapter.updateList(faceViewModel.getTranslationHistory(), true)
            }
        }
        faceViewModel.scrollEvents.observe(this) { event ->
            event.getContentIfNotHandled() ?: return@observe
            // Scrolling while either button is recording ends the recording. The engine and
            // countdown stop, and the current direction's row is marked with its recognizing text.
            if (binding.speakImage.getTag(R.id.view_speech_status) == true ||
                binding.targetSpeakImage.getTag(R.id.view_speech_status) == true
            ) {
                stopVoice()
                compositeDisposable.clear()
                setRecordingState(false)
                when (faceViewModel.direction) {
                    CommunicationActivity.LanguageSide.SOURCE ->
                        adapter?.recordError(sourceRecognizingText, binding.faceList)

                    CommunicationActivity.LanguageSide.TARGET ->
                        adapter?.recordError(targetRecognizingText, binding.faceList)
                }
            }
        }
        faceViewModel.loadingState.observe(this) { event ->
            val closed = event.getContentIfNotHandled() ?: return@observe
            // true closes the dimmed layer and restores the screen's bar colors. false shows the
            // layer, makes the dim view focusable and clickable so it takes the touches, and tints
            // the bars to match while keeping the current bar lightness.
            if (closed) {
                binding.faceDialogLayout.setVisibility(View.GONE)
                binding.faceDialogDimAmount.setVisibility(View.GONE)
                SystemBarHelper.setBarColors(this, statusBarColor(), navigationBarColor(), isLightSystemBar())
            } else {
                binding.faceDialogDimAmount.setVisibility(View.VISIBLE)
                binding.faceDialogLayout.setVisibility(View.VISIBLE)
                binding.faceDialogDimAmount.isFocusable = true
                binding.faceDialogDimAmount.isClickable = true
                val isLight = SystemBarHelper.isLightBar(this)
                SystemBarHelper.setBarColors(
                    this,
                    R.color.face_dialog_dim_amount_bg_color,
                    R.color.face_color_bottom_dialog,
                    isLight
                )
            }
        }
    }

    private fun requestAudioFocus() {
        // Returns early once a listener exists, so later recordings reuse the first request. Focus
        // is requested as full gain on the music stream.
        if (audioFocusListener != null) {
            return
        }
        val listener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            onAudioFocusChanged(focusChange)
        }
        audioFocusListener = listener
        audioManager?.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun bindClickListenersInternal() {
        binding.faceBack.setOnClickListener(this::onBackClicked)
        // Language changes, swapping and keyboard input are refused with a toast while recording.
        // They are also refused while an answer is pending, in which case isTranslating shows its
        // own toast.
        binding.sourceLanguageName.setOnClickListener {
            if (isRecordingBusy()) {
                Toast.makeText(this, sourceListenText, Toast.LENGTH_SHORT).show()
            } else if (!isTranslating()) {
                showLanguageDialog(true)
            }
        }
        binding.targetLanguageName.setOnClickListener {
            if (isRecordingBusy()) {
                Toast.makeText(this, targetListenText, Toast.LENGTH_SHORT).show()
            } else if (!isTranslating()) {
                showLanguageDialog(false)
            }
        }
        binding.faceSwap.setOnClickListener {
            if (isRecordingBusy()) {
                Toast.makeText(this, sourceListenText, Toast.LENGTH_SHORT).show()
            } else if (!isTranslating()) {
                // All four values are read before any is written. With en as source and fr as
                // target, the source becomes fr and the target en. The !! throws if either locale
                // was never set.
                val sourceName = faceViewModel.sourceName.value
                val targetName = faceViewModel.targetName.value
                val selectedSrc = faceViewModel.sourceLocale.value
                val selectedDst = faceViewModel.targetLocale.value
                faceViewModel.sourceName.value = targetName
                faceViewModel.targetName.value = sourceName
                faceViewModel.targetLocale.value = selectedSrc
                faceViewModel.sourceLocale.value = selectedDst
                // The language view model learns the swapped pair. Its observers may then call
                // back into applySourceLanguage and applyTargetLanguage.
                obtainLanguageViewModel().updateSourceLanguage(LanguageInfo(selectedDst!!.language, targetName))
                obtainLanguageViewModel().updateTargetLanguage(LanguageInfo(selectedSrc!!.language, sourceName))
            }
        }
        binding.faceStar.setOnClickListener {
            // Blocked with the current side's listen text while listening. Otherwise playback is
            // paused, history reloads on IO, and the star screen opens with request code 100 and
            // an empty HISTORY_ID.
            if (faceViewModel.direction == CommunicationActivity.LanguageSide.SOURCE) {
                if (translateStatus == CommunicationActivity.RecognitionState.LISTENER) {
                    Toast.makeText(this, sourceListenText, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            } else {
                if (translateStatus == CommunicationActivity.RecognitionState.LISTENER) {
                    Toast.makeText(this, targetListenText, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            faceViewModel.pauseSpeech()
            lifecycleScope.launch(Dispatchers.IO) {
                translateViewModel.loadHistory()
            }
            val intent = Intent(this, StarMarkActivity::class.java)
            intent.putExtra("HISTORY_ID", "")
            startActivityForResult(intent, 100)
        }
        binding.speakImage.setOnClickListener(this::onSourceSpeakClicked)
        binding.targetSpeakImage.setOnClickListener { view ->
            if (startVoiceInput(view, CommunicationActivity.LanguageSide.TARGET)) {
                FaceToFaceViewModel.resetDirection(FaceToFaceViewModel.LanguageSide.TARGET)
                binding.targetHint.text = R.string.mol_face_click_translate.getLocalizedString(
                    binding.targetHint.context,
                    faceViewModel.targetLocale.value?.toLanguageTag()
                )
                binding.speakImage.isEnabled = false
            }
            DataAnalysisHelper.logEvent(this, "FA_voice_input_success", hashMapOf("type" to "2"))
        }
        binding.enterText.setOnClickListener {
            showKeyboardInput()
        }
        binding.enterIcon.setOnClickListener(this::onKeyboardClicked)
    }

    private fun showLanguageDialog(isSource: Boolean) {
        // The language view model is seeded with the current tags before the dialog opens. The
        // user's picks come back through applySourceLanguage and applyTargetLanguage.
        val model = obtainLanguageViewModel()
        faceViewModel.sourceLocale.value?.let { local ->
            model.setSourceLang(local.toLanguageTag())
        }
        faceViewModel.targetLocale.value?.let { local ->
            model.setTargetLang(local.toLanguageTag())
        }
        LanguageSelectDialog().show(this, model, isSource)
    }

    private fun isTranslating(): Boolean {
        // This check has a side effect: a pending answer both returns true and shows the
        // translating toast, so callers add no toast of their own.
        if (adapter?.answerPending == true) {
            Toast.makeText(this, R.string.v_translating, Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    private fun obtainLanguageViewModel(): LDLanguageViewModel {
        // Cached after the first call. The two observers are registered here, so they are
        // registered once per activity instance.
        languageViewModel?.let { return it }
        val model = ViewModelProvider(this, AndroidViewModelFactory.getInstance(application))
            .get(LDLanguageViewModel::class.java)
        languageViewModel = model
        model.initLanguageList(LanguageListHelper.convert(Constants.supportLanguages), true)
        model.sourceLanguageLiveData.observe(this) { info -> applySourceLanguage(info) }
        model.targetLanguageLiveData.observe(this) { info -> applyTargetLanguage(info) }
        return model
    }

    private fun isRecordingBusy(): Boolean {
        val isListening = translateStatus == CommunicationActivity.RecognitionState.LISTENER
        val sourceTag = binding.speakImage.getTag(R.id.view_speech_status)
        val targetTag = binding.targetSpeakImage.getTag(R.id.view_speech_status)
        // With status LISTENER and both tags false, the engine is stopped, yet the method still
        // returns true. Tags that were never set are null, which is neither true nor false, so the
        // stop branch is skipped.
        if (isListening && sourceTag == false && targetTag == false) {
            // The status says listening while neither button is recording, so stop the engine
            Log.i("FaceToFace", "isRecording, status($translateStatus) error.")
            try {
                stopVoice()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return isListening || sourceTag == true || targetTag == true
    }

    private fun showKeyboardInput() {
        // Busy recording blocks the dialog, and a pending answer blocks it through isTranslating.
        if (isRecordingBusy()) {
            Toast.makeText(this, sourceListenText, Toast.LENGTH_SHORT).show()
            return
        }
        if (isTranslating()) {
            return
        }
        // Without a network the dialog still opens. Only the toast and the analytics event differ.
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
            DataAnalysisHelper.logEvent(this, "FA_keyboard_input_fail")
        } else {
            DataAnalysisHelper.logEvent(this, "FA_keyboard_input_success")
        }
        faceViewModel.pauseSpeech()
        val dialog = DialogHolder.create()
        dialogHolder = dialog
        dialog.show(
            this@FaceConversationActivity,
            layoutInflater,
            binding.faceDialogLayout,
            faceViewModel
        )
    }

    /**
     * Returns true only when recording actually starts. The checks run in order: speech service,
     * stop toggle, permission, network, active recordings, then a busy microphone. Tapping a
     * button whose tag is true stops the recording, marks the current row with the recognizing
     * text and returns false.
     */
    private fun startVoiceInput(view: View, side: CommunicationActivity.LanguageSide): Boolean {
        if (!DarkModeChecker.isSpeechServiceAvailable(applicationContext)) {
            Toast.makeText(this, R.string.bing_servive_failure, Toast.LENGTH_SHORT).show()
            return false
        }
        if (view.getTag(R.id.view_speech_status) == true) {
            stopVoice()
            compositeDisposable.clear()
            setRecordingState(false)
            when (faceViewModel.direction) {
                CommunicationActivity.LanguageSide.SOURCE ->
                    adapter?.recordError(sourceRecognizingText, binding.faceList)

                CommunicationActivity.LanguageSide.TARGET ->
                    adapter?.recordError(targetRecognizingText, binding.faceList)
            }
            return false
        }
        // The permission is requested with code 200 and this call returns false, so the user taps
        // again after granting it.
        val hasPermission = if (!PermissionUtils.hasRecordPermission(this)) {
            requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 200)
            false
        } else {
            true
        }
        if (!hasPermission) {
            return false
        }
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
            DataAnalysisHelper.logEvent(this, "FA_voice_input_fail", hashMapOf("errorcode" to "1"))
            return false
        }
        // Any recording already active on the device, as AudioManager reports, refuses the start
        // with the busy toast.
        if (audioManager?.activeRecordingConfigurations?.isNotEmpty() == true) {
            Toast.makeText(this, R.string.Audio_busy, Toast.LENGTH_SHORT).show()
            return false
        }
        if (DarkModeChecker.isMicrophoneBusy(this)) {
            Toast.makeText(this, R.string.Audio_busy, Toast.LENGTH_SHORT).show()
            return false
        }
        // The side must be set before setLanguage and showNewItem, because both branch on
        // direction.
        faceViewModel.direction = side
        setRecordingState(true)
        val sourceLocale = faceViewModel.sourceLocale.value
        val targetLocale = faceViewModel.targetLocale.value
        // If either locale is null, the engine keeps whatever language it had before.
        if (sourceLocale != null && targetLocale != null) {
            when (faceViewModel.direction) {
                CommunicationActivity.LanguageSide.SOURCE -> speechEngine.setLanguage(sourceLocale.language)
                CommunicationActivity.LanguageSide.TARGET -> speechEngine.setLanguage(targetLocale.language)
            }
        }
        requestAudioFocus()
        if (faceViewModel.direction == CommunicationActivity.LanguageSide.SOURCE) {
            // The new row gets 20, matching the first countdown tick.
            adapter?.showNewItem(true, 20, binding.faceList)
        } else {
            adapter?.showNewItem(false, 20, binding.faceList)
        }
        startCountdown()
        // Playback is paused and any earlier recognition cancelled before startSpeech, so only one
        // session runs.
        faceViewModel.pauseSpeech()
        speechEngine.cancelSpeech()
        speechEngine.startSpeech()
        setRecordingState(true)
        return true
    }

    /**
     * Both buttons always carry the same tag, so isRecordingBusy and scrollEvents can read
     * either one. When leaving recording, both buttons are re-enabled and the hints are restored.
     * Both locales must already be set, or the !! throws.
     */
    private fun setRecordingState(isListening: Boolean) {
        binding.speakImage.setTag(R.id.view_speech_status, isListening)
        binding.targetSpeakImage.setTag(R.id.view_speech_status, isListening)
        Log.v("FaceToFace", "setSpeechState:isRecording:$isListening")
        if (!isListening) {
            binding.speakImage.isEnabled = true
            binding.targetSpeakImage.isEnabled = true
            faceViewModel.sourceLocale.let {
                binding.sourceHint.text = LangUtil.getStringId(it.value!!.toLanguageTag())
                    .getStringByCode(binding.sourceHint.context, it.value!!.toLanguageTag())
            }
            faceViewModel.targetLocale.let {
                binding.targetHint.text = LangUtil.getStringId(it.value!!.toLanguageTag())
                    .getStringByCode(binding.targetHint.context, it.value!!.toLanguageTag())
            }
        }
        // The tags above change at once, while observers of recordingState see the value later on
        // the main thread.
        recordingState.postValue(isListening)
    }

    // Counts down the 20 seconds a recording may last, one tick per second
    private fun startCountdown() {
        // Clearing first keeps only one countdown running at a time.
        compositeDisposable.clear()
        // interval emits 0 at once and then once per second, and take(21L) stops after tick 20.
        // The row therefore shows 20, 19 … 0, and at tick 20 the recording state is switched off
        // before completion stops the engine.
        val countdown = Observable.interval(0L, 1L, TimeUnit.SECONDS)
            .take(21L)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // LISTENER is set at subscription, before the first tick arrives.
                setRecognitionState(CommunicationActivity.RecognitionState.LISTENER)
            }
            .doOnComplete {
                setRecordingState(true)
                stopVoice()
            }
            .doOnError { e ->
                setRecordingState(false)
                e.printStackTrace()
            }
            .subscribe { second ->
                Log.i("FaceToFace", "倒计时: it:$second")
                setRecordingState(true)
                adapter?.updateCountDown((20L - second).toInt(), binding.faceList)
                if (second == 20L) {
                    setRecordingState(false)
                }
            }
        compositeDisposable.add(countdown)
    }

    private fun setRecognitionState(recognitionState: CommunicationActivity.RecognitionState) {
        // Only the status field changes here. The buttons and tags are left to setRecordingState.
        translateStatus = recognitionState
        Log.v("FaceToFace", "----------------------------------------")
        Log.i("FaceToFace", "status:$recognitionState, :::")
        Log.v("FaceToFace", "----------------------------------------")
    }

    fun stopVoice() {
        Log.d("FaceToFace", "stopVoice:停止录音 ")
        // Ends the current capture in the engine.
        speechEngine.stopSpeech()
    }

    private fun translateText(text: String) {
        // The input is kept in textLive before the request so the saved record can include it.
        faceViewModel.textLive.postValue(text)
        // The countdown is cleared and the recording state dropped as soon as text is handed to
        // translation.
        compositeDisposable.clear()
        setRecordingState(false)
        faceViewModel.translateText(text).observe(this) { result ->
            val value = result.getOrNull()
            showTranslateResult(
                value?.state ?: 1,
                value?.translationText,
                value?.targetLanguage,
                value?.sourceLanguage
            )
        }
    }

    private fun showTranslateResult(
        state: Int,
        result: String?,
        targetLanguages: String?,
        sourceLanguages: String?
    ) {
        // An empty or null target language counts as failure and skips saving. Otherwise the
        // record is saved on IO, and the row is added on Main, or failure is shown if saving
        // returns null.
        if (targetLanguages.isNullOrEmpty()) {
            showTranslateFailure()
            return
        }
        Log.i(
            "FaceToFace",
            "translate result--->state:" + state + " result:" + result + " targetLanguages:" + targetLanguages + " sourceLanguages:" + sourceLanguages
        )
        lifecycleScope.launch(Dispatchers.IO) {
            val record = translateViewModel.saveTranslation(state, result, sourceLanguages, targetLanguages, faceViewModel.textLive.value)
            withContext(Dispatchers.Main) {
                if (record == null) {
                    showTranslateFailure()
                } else {
                    speechStarted = true
                    addHistoryItem(record)
                }
            }
        }
    }

    private fun showTranslateFailure() {
        // Text turns use a message localized into currentLanguageTag, with an English fallback.
        // Voice turns use the error text of the current direction's locale.
        if (faceViewModel.isTextTranslation()) {
            val text = R.string.v_text_translat_error.getLocalizedString(
                this,
                faceViewModel.currentLanguageTag,
                "Please try again later"
            )
            Log.i("FaceToFace", "translaterFailure, text:$text, type:${faceViewModel.currentLanguageTag}")
            adapter?.recordError(text, binding.faceList)
        } else if (faceViewModel.direction == CommunicationActivity.LanguageSide.SOURCE) {
            adapter?.recordError(sourceErrorText, binding.faceList)
        } else {
            adapter?.recordError(targetErrorText, binding.faceList)
        }
    }

    /**
     * Resets the status, countdown and recording state, then picks the row message for the current
     * side. 6 gives the no-speech text, 8 the busy text, and 7 or any other code the
     * speech-recognition text. For example, code 8 on the target side shows
     * targetRecognitionBusyText.
     */
    private fun showErrorByCode(code: Int) {
        setRecognitionState(CommunicationActivity.RecognitionState.EMPTY)
        compositeDisposable.clear()
        setRecordingState(false)
        val message = if (faceViewModel.direction == CommunicationActivity.LanguageSide.SOURCE) {
            when (code) {
                6 -> sourceNoSpeechText
                7 -> sourceSpeechRecognitionText
                8 -> sourceRecognitionBusyText
                else -> sourceSpeechRecognitionText
            }
        } else {
            when (code) {
                6 -> targetNoSpeechText
                7 -> targetSpeechRecognitionText
                8 -> targetRecognitionBusyText
                else -> targetSpeechRecognitionText
            }
        }
        adapter?.recordError(message, binding.faceList)
    }

    private fun addHistoryItem(record: HistoryItem) {
        // The adapter adds the saved record as a row in the list.
        adapter?.addItem(record, binding.faceList)
    }

    private fun setSpeakingAnimation(isSpeaking: Boolean) {
        // While speaking, the active side starts both of its animated voice views, and the other
        // side shows static images. When speaking ends, all four views return to static drawables.
        if (isSpeaking) {
            if (faceViewModel.direction == CommunicationActivity.LanguageSide.SOURCE) {
                binding.targetVoiceAnimation.setImageResource(R.drawable.face_he_say_left_play)
                binding.targetVoiceAnimationRight.setImageResource(R.drawable.face_he_say_right_play)
                binding.voiceAnimation.setImageResource(R.drawable.mol_voice_start_anim_reverse_black)
                (binding.voiceAnimation.drawable as AnimationDrawable).start()
                binding.voiceAnimationRight.setImageResource(R.drawable.mol_voice_start_anim_black)
                (binding.voiceAnimationRight.drawable as AnimationDrawable).start()
            } else {
                binding.voiceAnimation.setImageResource(R.drawable.face_he_say_left_play)
                binding.voiceAnimationRight.setImageResource(R.drawable.face_he_say_right_play)
                binding.targetVoiceAnimation.setImageResource(R.drawable.mol_voice_start_anim_reverse_black)
                (binding.targetVoiceAnimation.drawable as AnimationDrawable).start()
                binding.targetVoiceAnimationRight.setImageResource(R.drawable.mol_voice_start_anim_black)
                (binding.targetVoiceAnimationRight.drawable as AnimationDrawable).start()
            }
        } else {
            binding.voiceAnimation.setImageResource(R.drawable.face_he_say_left_play)
            binding.voiceAnimationRight.setImageResource(R.drawable.face_he_say_right_play)
            binding.targetVoiceAnimation.setImageResource(R.drawable.face_he_say_left_play)
            binding.targetVoiceAnimationRight.setImageResource(R.drawable.face_he_say_right_play)
        }
    }

    private fun onBackClicked(view: View) {
        // Playback is paused before going through onBackPressed, so the dialog and dim-layer rules
        // still apply.
        faceViewModel.pauseSpeech()
        onBackPressed()
    }

    private fun onAudioFocusChanged(focusChange: Int) {
        // A full loss is only logged. A transient loss pauses playback unless recognition is
        // listening.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d(
                    "FaceToFace",
                    "init: \u97f3\u983b\u7126\u9ede\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014AUDIOFOCUS_LOSS"
                )
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.d(
                    "FaceToFace",
                    "init: \u97f3\u983b\u7126\u9ede\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014AUDIOFOCUS_LOSS_TRANSIENT, currentTranslateStatus:$translateStatus, "
                )
                if (translateStatus != CommunicationActivity.RecognitionState.LISTENER) {
                    faceViewModel.pauseSpeech()
                }
            }
        }
    }

    private fun applySourceLanguage(info: LanguageInfo?) {
        // A null pick is ignored. The display name is set before the view model switches the
        // language code.
        if (info != null) {
            faceViewModel.sourceName.value = info.name
            faceViewModel.changeSourceLanguage(info.code, info.name)
        }
    }

    private fun applyTargetLanguage(info: LanguageInfo?) {
        if (info != null) {
            faceViewModel.targetName.value = info.name
            faceViewModel.changeTargetLanguage(info.code, info.name)
        }
    }

    private fun onSourceSpeakClicked(view: View) {
        // Mirrors the target button: only a started recording replaces the source hint and
        // disables the target button. The analytics event is logged on every click.
        if (startVoiceInput(view, CommunicationActivity.LanguageSide.SOURCE)) {
            FaceToFaceViewModel.resetDirection(FaceToFaceViewModel.LanguageSide.SOURCE)
            binding.sourceHint.text = R.string.mol_face_click_translate.getLocalizedString(
                binding.sourceHint.context,
                faceViewModel.sourceLocale.value?.toLanguageTag()
            )
            binding.targetSpeakImage.isEnabled = false
        }
        DataAnalysisHelper.logEvent(this, "FA_voice_input_success", hashMapOf("type" to "1"))
    }

    private fun onKeyboardClicked(view: View?) {
        // The icon and the text field open the same keyboard dialog.
        showKeyboardInput()
    }
}
