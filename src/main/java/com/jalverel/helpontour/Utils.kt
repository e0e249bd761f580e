/*
 * Shared UI helpers for hiding the soft keyboard and showing a simple message dialog.
 */
package com.jalverel.helpontour

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object Utils {
    fun hideKeyboard(context: Context?, view: View?) {
        // A null context or a service that is not an InputMethodManager skips the call.
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    fun displayDialog(context: Context, message: String, onDismiss: () -> Unit) {
        // The OK button has no listener and just dismisses. onDismiss runs on every dismissal,
        // including back.
        AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null)
            .setOnDismissListener { onDismiss() }.show()
    }
}
