package conversation

import java.io.Serializable

/** The text being translated and its side, kept across a recreation. */
data class TranslatingInfo(val text: String?, val isSource: Boolean) : Serializable
