/*
 * Stand-in for the Cast SDK's expanded controller screen (play-services-cast-framework), which no
 * registry here serves: a plain activity for the app's ExpandedControlsActivity to extend.
 */
package com.google.android.gms.cast.framework.media.widget

import androidx.appcompat.app.AppCompatActivity

open class ExpandedControllerActivity : AppCompatActivity()
