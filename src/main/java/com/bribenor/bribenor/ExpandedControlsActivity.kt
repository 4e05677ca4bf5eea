package com.bribenor.bribenor

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

/**
 * Custom Expanded Controls Activity for Cast video player
 */
class ExpandedControlsActivity : ExpandedControllerActivity() {
}
