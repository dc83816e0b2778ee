/*
 * Holds one listed app's icon, label, package name and enabled flag.
 */
package com.renvovik.paextender.model

import android.graphics.drawable.Drawable
import androidx.annotation.Keep

@Keep
data class App(
    var appIcon: Drawable? = null,
    var appName: String,
    var packageName: String,
    var isEnabled: Boolean = false,
)
