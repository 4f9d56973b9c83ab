/*
 * A plain AppCompatTextView subclass with no added behavior, whose overloaded constructors let
 * layouts inflate it.
 */
package com.master.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class LysTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): AppCompatTextView(context, attrs, defStyleAttr)
