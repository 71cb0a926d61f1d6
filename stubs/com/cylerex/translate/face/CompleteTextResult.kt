// Stand-in for the translation library's result (com.cylerex.translate.face), which no registry
// serves here. state 0 is a finished translation.
package com.cylerex.translate.face

data class CompleteTextResult(
    val state: Int,
    val translationText: String?,
    val sourceLanguage: String?,
    val targetLanguage: String?
)
