/*
 * Helpers that drive the conversation screen under Robolectric, which runs the main looper only
 * when told to. forgetEarlierTests must run before each test so that view models bind to that
 * test's application. startScreen gets the intent from the host's own launch call, adds extras,
 * builds the activity, and then pumps the looper through idleUntil until the view model is ready
 * and the list has rows. rows lays the list out at a fixed size and reads back what each row
 * shows.
 */
package app.facetoface

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.cylerex.master.R
import com.cylerex.master.StartFaceTranslate
import com.cylerex.master.ui.main.CommunicationActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the main looper, 50 ms of its clock at a time, until [done] holds; IO work runs on real threads. */
fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    // The timeout counts wall-clock time, not looper time. With the 10000 ms default, each pass
    // advances the looper 50 ms and sleeps 10 ms of real time, so at most about 1000 passes give
    // up to about 50 s of looper time.
    val end = System.currentTimeMillis() + timeoutMs
    // done is checked first, so a condition that already holds returns at once without running the
    // looper.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "not reached within $timeoutMs ms" }
        // idleFor moves the paused looper's clock forward and runs the tasks that fall due,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Gives real background threads time to finish work whose results the looper then
        // delivers.
        Thread.sleep(10)
    }
}

/**
 * A fresh process for each test: Robolectric makes a new Application for each, while the view model
 * factory keeps the first in a static field, and with it that application's stored languages.
 */
fun forgetEarlierTests() {
    // getDeclaredField throws NoSuchFieldException when the factory has no field by this name.
    // Setting a static field takes null as its target.
    AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/** The host's part: a host activity starts the screen, which is created from that intent with [extras]. */
fun startScreen(vararg extras: Pair<String, String>): ActivityController<CommunicationActivity> {
    // startFaceTranslate needs an activity to launch from, and Robolectric records the launch
    // instead of performing it.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    StartFaceTranslate.startFaceTranslate(host)
    // nextStartedActivity hands back the recorded intent and takes it off the queue.
    val intent = shadowOf(host).nextStartedActivity
    // putExtra replaces any value the launch call already set under the same key.
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    val controller = Robolectric.buildActivity(CommunicationActivity::class.java, intent).setup()
    // Throws after 10 s if the view model never reports ready or the list stays empty.
    idleUntil { controller.get().faceViewModel.ready.value == true && rows(controller.get()).isNotEmpty() }
    return controller
}

/** The rows that the list shows, each as its binding's name and its visible texts. */
fun rows(screen: FaceConversationActivity): List<String> {
    val list = screen.binding.faceList
    // An exact 1080 by 20000 size lets the list place more rows as children than a phone-height
    // screen would.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 20000)
    // A row without one of these ids just leaves it out, through mapNotNull.
    val ids = listOf(R.id.content_text, R.id.translation_text, R.id.listen_text, R.id.countdown_text, R.id.subtitle_text, R.id.tip_text)
    // A text counts only if it and its direct parent are both VISIBLE. What follows the first dot
    // of the tag names the row, so a row tagged "x.Row" showing two texts gives "Row: Hello | [fr]
    // Hello".
    return list.children.map { row ->
        val texts = ids.mapNotNull { row.findViewById<TextView>(it) }
            .filter { it.visibility == View.VISIBLE && (it.parent as View).visibility == View.VISIBLE }
        "${row.tag.toString().substringAfter('.')}: ${texts.joinToString(" | ") { it.text }}"
    }.toList()
}
