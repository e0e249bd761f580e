/*
 * A plain Button whose label is fixed to Profile when it is created.
 */
package com.jalverel.helpontour.Components

import android.content.Context
import android.widget.Button

class ProfileButton(context: Context) : Button(context) {
    init {
        text = "Profile"
    }
}
