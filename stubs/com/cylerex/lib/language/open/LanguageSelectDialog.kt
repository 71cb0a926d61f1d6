// Stand-in for the language library's picker (com.cylerex.lib.language), which no registry serves
// here: a list of the model's languages; picking one updates that side of the model.
package com.cylerex.lib.language.open

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.cylerex.lib.language.viewModel.LDLanguageViewModel

class LanguageSelectDialog {

    fun show(activity: Activity, model: LDLanguageViewModel, isSource: Boolean) {
        val languages = model.languages
        val selected = languages.indexOfFirst { it.code == if (isSource) model.sourceLang else model.targetLang }
        AlertDialog.Builder(activity)
            .setSingleChoiceItems(languages.map { it.name }.toTypedArray(), selected) { dialog, which ->
                if (isSource) {
                    model.updateSourceLanguage(languages[which])
                } else {
                    model.updateTargetLanguage(languages[which])
                }
                dialog.dismiss()
            }
            .show()
    }
}
