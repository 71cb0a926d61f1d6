// Stand-in for the language library's theme helpers (com.cylerex.lib.language), which no registry
// serves here.
package com.cylerex.lib.language.open

import android.content.Context
import android.os.Build
import android.util.TypedValue

/** The colour that [attr] gives in this context's theme, or null where it gives none. */
fun Context.getAttrColor(attr: Int): Int? {
    val value = TypedValue()
    val resolved = theme.resolveAttribute(attr, value, true)
    return if (resolved && value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) value.data else null
}

/** Whether the device runs HiOS, which its build name tells. */
fun isHiOs(): Boolean = Build.DISPLAY.contains("HiOS", ignoreCase = true)
