/*
 * Lists the saved translations, each shown as its text above its translation, and deletes one on a
 * long press. items holds the list the adapter was built from, so a tapped position maps back to
 * its HistoryItem. After every deletion, showHistory reloads from the store and replaces the
 * adapter, which keeps positions and items aligned.
 */
package com.cylerex.master.ui.mark

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import app.facetoface.TranslateViewModel
import com.cylerex.master.R
import conversation.DeleteHistoryJob
import history.HistoryItem

/** The saved translations; a long press on one deletes it. */
class StarMarkActivity : AppCompatActivity() {

    /**
     * The factory lets the view model receive the Application.
     */
    private val translateViewModel: TranslateViewModel by viewModels {
        AndroidViewModelFactory.getInstance(application)
    }
    private var items: List<HistoryItem> = emptyList()
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mol_activity_star_mark)
        list = findViewById(R.id.star_list)
        list.setOnItemLongClickListener { _, _, position, _ ->
            DeleteHistoryJob(items[position]).run()
            showHistory()
            // Returning true consumes the long press, so no item click follows it.
            true
        }
        showHistory()
    }

    private fun showHistory() {
        items = translateViewModel.loadHistory()
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { "${it.text}\n${it.targetText}" })
    }
}
