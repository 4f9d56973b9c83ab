// Part of the small guide-overlay replacement (see Spotlight.kt): the highlight's size and corner.
package com.takusemba.spotlight.shape

class RoundedRectangle(val height: Float, val width: Float, val radius: Float)
