/*
 * Shows a modal dialog with a masked numeric PIN field and suspends the calling coroutine until
 * the user answers. OK resumes with the entered text. Cancel, or cancelling the dialog with back
 * or a tap outside, resumes with null. Cancelling the coroutine dismisses the dialog, and
 * resumeIfActive makes sure only the first outcome resumes the continuation. The views are created
 * inside the call, so it must run on the main thread.
 */
package com.example.tviptv.profiles

import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

object PinGate {
    suspend fun prompt(
        activity: FragmentActivity,
        title: String,
        message: String? = null
    ): String? = suspendCancellableCoroutine { continuation ->
        val pinInput = EditText(activity).apply {
            // The number input class with the password variation shows a numeric keypad and hides
            // the digits as they are typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = activity.uiText(R.string.runtime_pin_3adadd31)
            setSingleLine(true)
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setView(pinInput)
            .setPositiveButton(activity.uiText(R.string.runtime_ok_9ce3bd42)) { dialog, _ ->
                dialog.dismiss()
                // Null text becomes "", so pressing OK with nothing typed can still be told apart
                // from Cancel's null.
                continuation.resumeIfActive(pinInput.text?.toString().orEmpty())
            }
            .setNegativeButton(activity.uiText(R.string.runtime_cancel_77dfd213)) { dialog, _ ->
                dialog.dismiss()
                continuation.resumeIfActive(null)
            }
            .setOnCancelListener {
                // Back or a tap outside cancels the dialog, and that is treated the same as
                // pressing Cancel.
                continuation.resumeIfActive(null)
            }
            .create()

        dialog.show()
        // If the coroutine is cancelled the dialog is dismissed, and runCatching swallows any
        // exception thrown by dismiss.
        continuation.invokeOnCancellation {
            runCatching { dialog.dismiss() }
        }
    }

    private fun CancellableContinuation<String?>.resumeIfActive(value: String?) {
        // Resuming an already resumed continuation throws, so any callback that arrives after
        // completion or cancellation does nothing.
        if (isCompleted) return
        resume(value)
    }
}
