// Stand-in for the language library's device helper (com.cylerex.lib.language), which no registry
// serves here.
package com.cylerex.lib.language.util

import android.content.Context

object FoldUtils {
    fun isTabletType(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
