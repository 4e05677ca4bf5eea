/*
 * Stand-in for androidx.mediarouter's MediaRouteButton, which no registry here serves: a plain
 * button (the layout gives its word and colour); the stand-in Cast SDK has no route chooser.
 */
package androidx.mediarouter.app

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class MediaRouteButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Button(context, attrs)
