// Stand-in for the language library's language entry (com.cylerex.lib.language), which no
// registry serves here.
package com.cylerex.lib.language.bean

data class LanguageInfo(val code: String, val name: String?)
