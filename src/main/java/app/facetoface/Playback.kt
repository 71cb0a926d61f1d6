/*
 * Entry points for the host. One tests a language code against the supported list. The other feeds
 * text into the screen's view model as typed input on the source side.
 */
package app.facetoface

import android.content.Context

/** Whether the host's language [code] is one that this screen takes. */
fun isSupportedLanguage(context: Context, code: String): Boolean =
    LanguageInfoLoader.load(context).any { it.languageTag == code }

/** The host's [text] enters the conversation as typed source-side input: it is translated and shown. */
fun translateContent(activity: FaceConversationActivity, text: String) {
    // The text is marked as keyboard input before it is posted, in the same order
    // DialogHolder.send uses.
    activity.faceViewModel.setFromKeyboard(true)
    activity.faceViewModel.postTranslation(text, true)
}
