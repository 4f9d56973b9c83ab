// Small replacement for the guide-overlay library (com.takusemba.spotlight), which no registry here
// serves: start lays a view in the background colour over the container, with each target's overlay
// view on it, fading in over the duration; finish removes it. Listeners hear both.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.takusemba.spotlight.shape.RoundedRectangle

interface OnSpotlightListener {
    fun onStarted()
    fun onEnded()
}

interface OnTargetListener {
    fun onStarted()
    fun onEnded()
}

class Target private constructor(
    val anchor: View?,
    val shape: RoundedRectangle?,
    val overlay: View?,
    val listener: OnTargetListener?
) {
    class Builder {
        private var anchor: View? = null
        private var shape: RoundedRectangle? = null
        private var overlay: View? = null
        private var listener: OnTargetListener? = null
        fun setAnchor(anchor: View) = apply { this.anchor = anchor }
        fun setShape(shape: RoundedRectangle) = apply { this.shape = shape }
        fun setOverlay(overlay: View) = apply { this.overlay = overlay }
        fun setOnTargetListener(listener: OnTargetListener) = apply { this.listener = listener }
        fun build() = Target(anchor, shape, overlay, listener)
    }
}

class Spotlight private constructor(
    private val layer: FrameLayout,
    private val container: ViewGroup,
    private val targets: List<Target>,
    private val duration: Long,
    private val animation: TimeInterpolator?,
    private val listener: OnSpotlightListener?
) {
    fun start() {
        // All overlays go on at once, and anchor and shape go unread, so nothing is highlighted;
        // the library shows one target at a time around its anchor.
        targets.forEach { target -> target.overlay?.let { layer.addView(it) } }
        container.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        layer.alpha = 0f
        layer.animate().alpha(1f).setDuration(duration).setInterpolator(animation).start()
        listener?.onStarted()
        targets.forEach { it.listener?.onStarted() }
    }

    fun finish() {
        if (layer.parent == null) return
        container.removeView(layer)
        targets.forEach { it.listener?.onEnded() }
        listener?.onEnded()
    }

    class Builder(private val context: Context) {
        private var targets = listOf<Target>()
        private var backgroundColor = 0
        private var duration = 0L
        private var animation: TimeInterpolator? = null
        private var container: ViewGroup? = null
        private var listener: OnSpotlightListener? = null
        fun setTargets(vararg targets: Target) = apply { this.targets = targets.toList() }
        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun setDuration(duration: Long) = apply { this.duration = duration }
        fun setAnimation(animation: TimeInterpolator) = apply { this.animation = animation }
        fun setContainer(container: ViewGroup) = apply { this.container = container }
        fun setOnSpotlightListener(listener: OnSpotlightListener) = apply { this.listener = listener }
        /**
         * build throws when no container was set; the library falls back to the activity's decor
         * view.
         */
        fun build() = Spotlight(
            FrameLayout(context).apply { setBackgroundColor(backgroundColor) },
            container!!, targets, duration, animation, listener
        )
    }
}
