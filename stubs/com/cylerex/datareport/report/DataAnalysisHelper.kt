// Stand-in for the maker's analytics library (com.cylerex.datareport), which is not rebuilt here:
// events are only logged.
package com.cylerex.datareport.report

import android.content.Context
import android.os.Bundle
import android.util.Log

object DataAnalysisHelper {

    fun logEvent(context: Context, event: String, params: Map<String, String> = emptyMap()) {
        Log.i("DataAnalysis", "$event $params")
    }

    @JvmStatic
    fun log(id: Long, tag: String, type: Int, params: Bundle) {
        Log.i("DataAnalysis", "$id $tag $type $params")
    }
}
