/*
 * A FrameLayout that inflates the item_view layout into itself and exposes setters for its icon
 * and title. Each setter looks its child up by id on every call, which works because init has
 * already inflated the layout.
 */
package com.master.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.master.R

class MenuItemView @JvmOverloads constructor(context: Context,
                                             attributeSet: AttributeSet? = null,
                                             defStyleAttr: Int = 0)
    : FrameLayout(context,attributeSet,defStyleAttr) {

    init {
        val inflater = LayoutInflater.from(context)
        // Passing this as root attaches the inflated views directly under this FrameLayout.
        inflater.inflate(R.layout.item_view,this)
    }

    fun setIcon(@DrawableRes icon: Int) {
        findViewById<ImageView>(R.id.item_icon).apply {
            setImageResource(icon)

        }
    }

    fun setTitle(title: String) {
        findViewById<LysTextView>(R.id.item_title).apply {
            text = title
        }
    }
}
