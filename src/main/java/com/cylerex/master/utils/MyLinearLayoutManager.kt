/*
 * A LinearLayoutManager with nothing changed: it lays rows out vertically, in order, for the given
 * context.
 */
package com.cylerex.master.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class MyLinearLayoutManager(context: Context) : LinearLayoutManager(context)
