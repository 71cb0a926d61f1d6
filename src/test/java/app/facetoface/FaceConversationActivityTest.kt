/*
 * Drives the face-to-face screen end to end under Robolectric. It covers the host's start and
 * finish, intent extras, both microphones, the keyboard panel, the language picker and swap, the
 * row buttons, the saved translations screen, back, audio focus and recreation. Rows are checked
 * as strings of the form "binding class: text | second line", where a translated line appears as
 * the text prefixed with its target code in brackets. Time is driven by hand: RxJava computation
 * work runs on a TestScheduler, and the main looper is idled explicitly.
 */
package app.facetoface

import android.Manifest
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import app.App
import com.cylerex.master.R
import com.cylerex.master.StartFaceTranslate
import com.cylerex.master.ui.main.CommunicationActivity
import com.cylerex.master.ui.main.v2.TranslateEnlargeActivity
import com.cylerex.master.ui.mark.StarMarkActivity
import com.cylerex.translate.face.TranslateService
import com.cylerex.translate.face.stt.STSEngine
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import language.LanguageStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FaceConversationActivityTest {
    /**
     * Read on each use, so every test gets its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Replaces the computation scheduler in setUp, so countdowns move only when a test triggers or
     * advances it.
     */
    private val countdown = TestScheduler()
    /**
     * The speech service is one shared instance, so setUp stops any playback left over from an
     * earlier test.
     */
    private val speech = TranslateService.getInstance()

    @Before
    fun setUp() {
        // Installed before anything starts, so every countdown created during the test runs on
        // this scheduler.
        RxJavaPlugins.setComputationSchedulerHandler { countdown }
        STSEngine.heard.clear()
        forgetEarlierTests()
        speech.stopSpeak()
        // The microphone permission is granted by default; a test that needs it denied revokes it
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * Runs every task already due on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the main looper's clock forward and runs whatever falls due, which timeouts need.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Opens the panel, types the text, picks a side and sends. With right false, the text is sent
     * from the left, source side.
     */
    private fun sendTyped(screen: FaceConversationActivity, text: String, right: Boolean = false) {
        screen.binding.enterText.performClick()
        val panel = screen.binding.faceDialogLayout
        panel.findViewById<EditText>(R.id.input_text).setText(text)
        panel.findViewById<RadioButton>(if (right) R.id.input_right else R.id.input_left).isChecked = true
        panel.findViewById<View>(R.id.input_send).performClick()
    }

    /**
     * The two side labels of the open panel, left first.
     */
    private fun inputLabels(screen: FaceConversationActivity) =
        listOf(R.id.input_left, R.id.input_right).map { screen.binding.faceDialogLayout.findViewById<RadioButton>(it).text.toString() }

    @Test
    fun hostOpensTheScreenWithGuidesInBothLanguages() {
        val screen = startScreen().get()
        assertEquals("English", screen.binding.sourceLanguageName.text)
        assertEquals("Chinese", screen.binding.targetLanguageName.text)
        assertEquals("Tap to speak", screen.binding.sourceHint.text)
        assertEquals("点击说话", screen.binding.targetHint.text)
        assertEquals(Color.WHITE, (screen.window.decorView.background as ColorDrawable).color)
        val rows = rows(screen)
        assertEquals(2, rows.size)
        assertTrue(rows[0], rows[0].startsWith("LeftTextBinding: Tap the microphone") && "| 点击您这一侧的麦克风说话" in rows[0])
        assertTrue(rows[1], rows[1].startsWith("RightTextBinding: Or tap the keyboard") && "| 也可以点击键盘" in rows[1])
    }

    @Test
    fun hostClosesTheScreenOnce() {
        val screen = startScreen().get()
        StartFaceTranslate.finishFaceTranslate()
        assertTrue(screen.isFinishing)
        StartFaceTranslate.finishFaceTranslate()
        assertNull(CommunicationActivity.current)
    }

    @Test
    fun hostExtrasSetTheSupportedLanguageAndTranslateTheContent() {
        val screen = startScreen(
            "_key_input_source_code" to "fr", "_key_input_target_code" to "xx", "_key_input_source_content" to "Bonjour"
        ).get()
        idleUntil { rows(screen) == listOf("LeftTextBinding: Bonjour | [zh] Bonjour") }
        assertEquals("French", screen.binding.sourceLanguageName.text)
        assertEquals("Chinese", screen.binding.targetLanguageName.text)
        assertEquals("fr", LanguageStore.getSourceLocale(app).language)
        assertEquals(listOf("Bonjour"), App.historyStore().translations().map { it.text })
    }

    @Test
    fun hostContentThatCannotBeTranslatedShowsTheTypedError() {
        val screen = startScreen("_key_input_source_content" to " ").get()
        idleUntil { "Translation failed. Please try again later" in rows(screen).last() }
        assertEquals("LeftSayingBinding:   | Translation failed. Please try again later", rows(screen).last())
        assertTrue(App.historyStore().translations().isEmpty())
    }

    @Test
    fun sourceMicrophoneCountsDownAndTranslatesWhatIsHeard() {
        val screen = startScreen().get()
        STSEngine.heard.add("Good morning")
        screen.binding.speakImage.performClick()
        countdown.triggerActions()
        idle()
        assertEquals("LeftSayingBinding: Listening... | ( 20s )", rows(screen).last())
        countdown.advanceTimeBy(1, TimeUnit.SECONDS)
        idle()
        assertEquals("LeftSayingBinding: Listening... | ( 19s )", rows(screen).last())
        idleFor(2)
        idleUntil { rows(screen) == listOf("LeftTextBinding: Good morning | [zh] Good morning") }
        assertEquals(listOf("Good morning"), App.historyStore().translations().map { it.text })
    }

    @Test
    fun targetMicrophoneTranslatesIntoTheSourceLanguageOnTheRight() {
        val screen = startScreen().get()
        STSEngine.heard.add("你好，很高兴认识你")
        screen.binding.targetSpeakImage.performClick()
        countdown.triggerActions()
        idle()
        assertEquals("FaceToFaceBinding: 正在聆听... | ( 20s )", rows(screen).last())
        idleUntil { rows(screen) == listOf("RightTextBinding: 你好，很高兴认识你 | [en] 你好，很高兴认识你") }
    }

    @Test
    fun microphoneErrorsAndStop() {
        val screen = startScreen().get()
        val guides = rows(screen)
        // The permission is denied first, so the tap must request it and change nothing.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        screen.binding.speakImage.performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        assertEquals(guides, rows(screen))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network is kept so it can be restored after the offline check.
        val connected = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        screen.binding.speakImage.performClick()
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast())
        assertEquals(guides, rows(screen))
        network.setActiveNetworkInfo(connected)

        screen.binding.speakImage.performClick()
        // Six seconds without speech end the listening.
        idleFor(6)
        assertEquals("LeftSayingBinding: No speech heard, please try again", rows(screen).last())

        screen.binding.speakImage.performClick()
        idle()
        screen.onEvent(108, Bundle().apply { putInt("extra_error_code", 8) })
        assertEquals("LeftSayingBinding: Recognition is busy, please try again later", rows(screen).last())

        STSEngine.heard.add("Good night")
        screen.binding.speakImage.performClick()
        idle()
        // The second tap on the same microphone stops listening early, and the row switches to
        // recognizing at once.
        screen.binding.speakImage.performClick()
        assertEquals("LeftSayingBinding: Recognizing…", rows(screen).last())
        idleUntil { rows(screen) == listOf("LeftTextBinding: Good night | [zh] Good night") }
    }

    @Test
    fun keyboardInputIsTranslatedAndThePanelSurvivesRecreation() {
        val controller = startScreen()
        val screen = controller.get()
        screen.binding.enterText.performClick()
        assertEquals(View.VISIBLE, screen.binding.faceDialogDimAmount.visibility)
        assertEquals(listOf("English", "Chinese"), inputLabels(screen))
        // Nothing has been typed, so send must leave the panel up.
        screen.binding.faceDialogLayout.findViewById<View>(R.id.input_send).performClick()
        assertEquals(View.VISIBLE, screen.binding.faceDialogLayout.visibility)

        sendTyped(screen, "How are you", right = true)
        assertEquals(View.GONE, screen.binding.faceDialogDimAmount.visibility)
        idleUntil { rows(screen) == listOf("RightTextBinding: How are you | [en] How are you") }

        screen.binding.faceSwap.performClick()
        screen.binding.enterIcon.performClick()
        assertEquals(listOf("Chinese", "English"), inputLabels(screen))
        screen.binding.faceDialogLayout.findViewById<EditText>(R.id.input_text).apply { setText("abc"); setSelection(1) }
        screen.binding.faceDialogLayout.findViewById<RadioButton>(R.id.input_right).isChecked = true
        // recreate destroys the activity and builds a new one from saved state; the assertions
        // below read the new instance's panel.
        controller.recreate()
        val panel = controller.get().binding.faceDialogLayout
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("abc", panel.findViewById<EditText>(R.id.input_text).text.toString())
        assertEquals(1, panel.findViewById<EditText>(R.id.input_text).selectionStart)
        assertTrue(panel.findViewById<RadioButton>(R.id.input_right).isChecked)
    }

    @Test
    fun pickedLanguageChangesNameHintAndGuidesAndIsKept() {
        val screen = startScreen().get()
        screen.binding.targetLanguageName.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // French is found by its entry text rather than a fixed position, because the list order
        // comes from the supported languages.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "French" }, 0)
        idleUntil { "| Tap the microphone on your side" in rows(screen)[0] }
        assertEquals("French", screen.binding.targetLanguageName.text)
        assertEquals("Tap to speak", screen.binding.targetHint.text)
        assertEquals("French", startScreen().get().binding.targetLanguageName.text)

        screen.binding.speakImage.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        screen.binding.sourceLanguageName.performClick()
        // The latest dialog is the same object as before, so no new picker has opened.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals("Listening", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun swapExchangesTheLanguages() {
        val screen = startScreen().get()
        screen.binding.faceSwap.performClick()
        assertEquals("Chinese", screen.binding.sourceLanguageName.text)
        assertEquals("English", screen.binding.targetLanguageName.text)
        idleUntil { LanguageStore.getSourceLocale(app).language == "zh" && LanguageStore.getTargetLocale(app).language == "en" }
    }

    @Test
    fun rowPlaysPausesCopiesAndEnlarges() {
        val screen = startScreen().get()
        val row = screen.binding.faceList.getChildAt(0)
        row.findViewById<View>(R.id.play_button).performClick()
        idleUntil { speech.isSpeaking() }
        row.findViewById<View>(R.id.play_button).performClick()
        idleUntil { !speech.isSpeaking() }

        row.findViewById<View>(R.id.copy_button).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("Tap the microphone"))
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())

        row.performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(TranslateEnlargeActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getStringExtra("key_intent_content")!!.startsWith("点击您这一侧"))
        assertEquals("zh", intent.getStringExtra("key_intent_language_code"))
    }

    @Test
    fun starOpensTheSavedTranslationsWhereOneIsDeleted() {
        val screen = startScreen("_key_input_source_content" to "Bonjour").get()
        idleUntil { App.historyStore().translations().isNotEmpty() }
        screen.binding.faceStar.performClick()
        val marks = Robolectric.buildActivity(StarMarkActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val list = marks.findViewById<ListView>(R.id.star_list)
        assertEquals("Bonjour\n[zh] Bonjour", list.adapter.getItem(0))
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertEquals(0, list.adapter.count)
        assertTrue(App.historyStore().translations().isEmpty())

        screen.binding.speakImage.performClick()
        idle()
        screen.binding.faceStar.performClick()
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals("Listening", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backClosesThePanelThenTheScreen() {
        val screen = startScreen().get()
        screen.binding.enterText.performClick()
        screen.onBackPressed()
        assertEquals(View.GONE, screen.binding.faceDialogLayout.visibility)
        assertEquals(View.GONE, screen.binding.faceDialogDimAmount.visibility)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun transientFocusLossStopsPlaybackUnlessListening() {
        val screen = startScreen().get()
        screen.binding.speakImage.performClick()
        idle()
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        speech.startSpeak("Hello there", "en")
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        Thread.sleep(200)
        assertTrue(speech.isSpeaking())
        idleFor(6)
        speech.startSpeak("Hello there", "en")
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        idleUntil { !speech.isSpeaking() }
    }

    @Test
    fun translationResumesAfterRecreation() {
        val first = startScreen()
        sendTyped(first.get(), "Thank you")
        repeat(20) { if ("Translating…" !in rows(first.get()).last()) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals("LeftSayingBinding: Thank you | Translating…", rows(first.get()).last())
        first.get().binding.sourceLanguageName.performClick()
        assertEquals("Translating…", ShadowToast.getTextOfLatestToast())

        val state = Bundle()
        // Fills the bundle that the second activity is set up with.
        first.saveInstanceState(state)
        val second = Robolectric.buildActivity(CommunicationActivity::class.java, first.intent).setup(state).get()
        idleUntil { rows(second).last() == "LeftTextBinding: Thank you | [zh] Thank you" }
    }
}
