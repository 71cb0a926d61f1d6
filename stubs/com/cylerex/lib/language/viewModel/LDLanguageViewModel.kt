// Stand-in for the language library's view model (com.cylerex.lib.language), which no registry
// serves here: the languages to pick from, and the pair that is picked.
package com.cylerex.lib.language.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cylerex.lib.language.bean.LanguageInfo

class LDLanguageViewModel : ViewModel() {
    var languages: List<LanguageInfo> = emptyList()
        private set
    var sourceLang: String? = null
        private set
    var targetLang: String? = null
        private set
    private val sourceLanguage = MutableLiveData<LanguageInfo?>()
    private val targetLanguage = MutableLiveData<LanguageInfo?>()
    val sourceLanguageLiveData: LiveData<LanguageInfo?> = sourceLanguage
    val targetLanguageLiveData: LiveData<LanguageInfo?> = targetLanguage

    fun initLanguageList(list: List<LanguageInfo>, sorted: Boolean) {
        languages = if (sorted) list.sortedBy { it.name } else list
    }

    fun setSourceLang(tag: String) {
        sourceLang = tag
    }

    fun setTargetLang(tag: String) {
        targetLang = tag
    }

    fun updateSourceLanguage(info: LanguageInfo) {
        sourceLang = info.code
        sourceLanguage.value = info
    }

    fun updateTargetLanguage(info: LanguageInfo) {
        targetLang = info.code
        targetLanguage.value = info
    }
}
