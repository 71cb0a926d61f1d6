/*
 * One conversation row, as the store saves it and the list shows it. HistoryStore.read uses the
 * full constructor with the stored id. The short constructor builds a row not yet saved, with id 0
 * and updated false, and addItem later writes the real id. Null texts become empty strings, and
 * playing lives only in memory and is never stored.
 */
package history

/**
 * One row of the conversation: a saved translation, text in srcCode and targetText in dstCode, or
 * one of the two guides, which carry the status Int.MAX_VALUE or Int.MAX_VALUE - 1. type 0 is a
 * row of the left (source) side, 1 of the right.
 */
class HistoryItem(
    var id: Int,
    text: String?,
    targetText: String?,
    val type: Int,
    val sortIndex: Int,
    val groupIndex: Int,
    val srcCode: String,
    val srcName: String,
    val dstCode: String,
    val dstName: String,
    private val updated: Boolean,
    val isAutoPlay: Boolean,
    val status: Int
) {
    val text: String = text ?: ""
    val targetText: String = targetText ?: ""
    private var playing = false

    /** A row that is not stored yet: its id comes from the store. */
    constructor(
        text: String?, targetText: String?, type: Int, sortIndex: Int, groupIndex: Int, srcCode: String,
        srcName: String, dstCode: String, dstName: String, autoPlay: Boolean, status: Int
    ) : this(0, text, targetText, type, sortIndex, groupIndex, srcCode, srcName, dstCode, dstName, false, autoPlay, status)

    fun isUpdated() = updated

    fun isPlaying() = playing

    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }
}
