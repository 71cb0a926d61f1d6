package model

/** A language this screen can take: its tag and its name in the device language. */
data class LanguageInfo2(val languageTag: String, val displayName: String)
