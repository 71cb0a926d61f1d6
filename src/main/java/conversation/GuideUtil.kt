/*
 * Keeps two fixed guide entries in the history store, creating them from localized tip strings
 * when they are absent, and rebuilds them for the current language pair. fetchGuides runs on the
 * IO dispatcher and reads the entries stored under Int.MAX_VALUE and Int.MAX_VALUE - 1 into
 * primaryGuide and secondaryGuide. It then calls the private loaders to insert whichever guide is
 * still null. buildGuides needs both fields set. It returns fresh items that reuse the stored ids
 * and autoplay flags, and keep the updated flag only when the stored language pair matches.
 */
package conversation

import android.content.Context
import android.util.Log
import app.App
import com.cylerex.master.R
import history.HistoryItem
import i18n.TextFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.Locale

class GuideUtil {
    /**
     * Filled from the store entry keyed Int.MAX_VALUE, and null until fetchGuides or reloadGuides
     * finds that entry.
     */
    var primaryGuide: HistoryItem? = null
    var secondaryGuide: HistoryItem? = null

    /**
     * A field that is already set stays set when the store returns null, so a loader runs only
     * when both the store and the field lack that guide. The Int result is the value returned by
     * the closing Log.i call.
     */
    suspend fun fetchGuides(context: Context, srcCode: String, dstCode: String, appName: String): Int {
        return withContext(Dispatchers.IO) {
            App.historyStore().getItem(Int.MAX_VALUE)?.let { primaryGuide = it }

            App.historyStore().getItem(Int.MAX_VALUE - 1)?.let { secondaryGuide = it }

            if (primaryGuide == null) {
                loadPrimaryGuide(context, srcCode, dstCode, appName)
            }

            if (secondaryGuide == null) {
                loadSecondaryGuide(context, srcCode, dstCode)
            }
            ensureLoaded()
            Log.i("mol-GuideUtil", "srcCode:$srcCode-dstCode:$dstCode-appName:$appName")
        }
    }

    companion object {
        /**
         * Created together with the companion object, and ensureLoaded only references it.
         */
        private val instance = GuideUtil()

        fun ensureLoaded() {
            // Touching the instance forces its creation.
            instance
        }

        fun getInstance(): GuideUtil {
            return instance
        }
    }

    /**
     * The "*" in the formatted tip is replaced by appName, and a null format result stays null in
     * the item. After the insert, the item is read back from the store so the field holds the
     * stored copy.
     */
    private fun loadPrimaryGuide(context: Context, srcCode: String, dstCode: String, appName: String) {
        val srcStringTip1 = TextFormatter.format(R.string.v_guide_tip1, context, srcCode, null, appName)
        val dstStringTip1 = TextFormatter.format(R.string.v_guide_tip1, context, dstCode, null, appName)
        Log.i("mol-GuideUtil", "srcStringTip1:$srcStringTip1 dstStringTip1:$dstStringTip1")
        val srcText = srcStringTip1?.replace("*", appName)
        val srcLangName = Locale.forLanguageTag(srcCode).displayName
        val dstText = dstStringTip1?.replace("*", appName)
        val dstLangName = Locale.forLanguageTag(dstCode).displayName
        val history = HistoryItem(srcText, dstText, 0, 1, 1, srcCode, srcLangName, dstCode, dstLangName, true, Integer.MAX_VALUE)
        App.historyStore().addItem(history)
        App.historyStore().getItem(Integer.MAX_VALUE)?.let { primaryGuide = it }
    }

    /**
     * Works like loadPrimaryGuide but with tip2, which takes no appName and gets no "*"
     * replacement.
     */
    private fun loadSecondaryGuide(context: Context, srcCode: String, dstCode: String) {
        val srcStringTip2 = TextFormatter.format(R.string.v_guide_tip2, context, srcCode, null, null)
        val dstStringTip2 = TextFormatter.format(R.string.v_guide_tip2, context, dstCode, null, null)
        Log.i("mol-GuideUtil", "srcStringTip2:$srcStringTip2 dstStringTip2:$dstStringTip2")
        val srcLangName = Locale.forLanguageTag(srcCode).displayName
        val dstLangName = Locale.forLanguageTag(dstCode).displayName
        val history = HistoryItem(srcStringTip2, dstStringTip2, 1, 2, 2, srcCode, srcLangName, dstCode, dstLangName, true, Integer.MAX_VALUE - 1)
        App.historyStore().addItem(history)
        App.historyStore().getItem(Integer.MAX_VALUE - 1)?.let { secondaryGuide = it }
    }

    fun buildGuides(context: Context, srcCode: String, dstCode: String, appName: String): ArrayList<HistoryItem>? {
        // Both guides must have been fetched or loaded first; otherwise no list is returned.
        if (primaryGuide == null || secondaryGuide == null) {
            Log.e("mol-GuideUtil", "update failed, guide is null")
            return null
        }
        val result = ArrayList<HistoryItem>()
        val srcStringTip1 = TextFormatter.format(R.string.v_guide_tip1, context, srcCode, null, appName)
        val dstStringTip1 = TextFormatter.format(R.string.v_guide_tip1, context, dstCode, null, appName)
        // Example: a stored guide for en→fr with a current pair of en→de makes matchesGuide false,
        // so the updated flag resets to false while the id and autoplay flag carry over.
        val guide1 = HistoryItem(
            primaryGuide?.id ?: 0,
            srcStringTip1?.replace("*", appName),
            dstStringTip1?.replace("*", appName),
            0,
            1,
            1,
            srcCode,
            Locale.forLanguageTag(srcCode).displayName,
            dstCode,
            Locale.forLanguageTag(dstCode).displayName,
            if (matchesGuide(srcCode, dstCode, true)) primaryGuide?.isUpdated() ?: false else false,
            primaryGuide?.isAutoPlay ?: true,
            Integer.MAX_VALUE
        )

        val srcStringTip2 = TextFormatter.format(R.string.v_guide_tip2, context, srcCode, null, null)
        val dstStringTip2 = TextFormatter.format(R.string.v_guide_tip2, context, dstCode, null, null)
        val guide2 = HistoryItem(
            secondaryGuide?.id ?: 0,
            srcStringTip2,
            dstStringTip2,
            1,
            2,
            2,
            srcCode,
            Locale.forLanguageTag(srcCode).displayName,
            dstCode,
            Locale.forLanguageTag(dstCode).displayName,
            if (matchesGuide(srcCode, dstCode, false)) secondaryGuide?.isUpdated() ?: false else false,
            secondaryGuide?.isAutoPlay ?: true,
            Integer.MAX_VALUE - 1
        )

        result.add(guide1)
        result.add(guide2)
        return result
    }

    /**
     * Returns false when the chosen guide is null, and otherwise compares both codes exactly as
     * strings.
     */
    fun matchesGuide(srcCode: String, dstCode: String, isPrimary: Boolean): Boolean {
        val guide = if (isPrimary) primaryGuide else secondaryGuide
        return guide != null && srcCode == guide.srcCode && dstCode == guide.dstCode
    }

    /**
     * Entries missing from the store leave the current fields unchanged.
     */
    fun reloadGuides() {
        App.historyStore().getItem(Integer.MAX_VALUE - 1)?.let { secondaryGuide = it }
        App.historyStore().getItem(Integer.MAX_VALUE)?.let { primaryGuide = it }
    }

}
