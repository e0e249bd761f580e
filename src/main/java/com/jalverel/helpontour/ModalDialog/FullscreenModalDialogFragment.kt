/*
 * Full-screen dialog without a title that hosts whatever fragment was put in contentFragment
 * inside its own container.
 */
package com.jalverel.helpontour.ModalDialog

import android.os.Bundle
import android.view.*
import android.widget.FrameLayout
import androidx.fragment.app.*
import com.jalverel.helpontour.R

class FullscreenModalDialogFragment : DialogFragment() {
    /**
     * Must be set before the view is created. It is a plain field, so after the dialog is
     * recreated it is null and the container stays empty.
     */
    var contentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FrameLayout(inflater.context).apply { id = R.id.container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Uses the child fragment manager so the content is added and removed together with the
        // dialog.
        contentFragment?.let { childFragmentManager.beginTransaction().replace(R.id.container, it).commit() }
    }
}
