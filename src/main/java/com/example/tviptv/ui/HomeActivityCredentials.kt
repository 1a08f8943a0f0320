/*
 * A null credential shows the missing-credentials message, then opens LoginActivity and finishes
 * this screen; non-null credentials hide the message.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.view.View

import com.example.tviptv.prefs.XtreamCreds

internal fun HomeActivity.updateCredentialsView(creds: XtreamCreds?) {
    binding.tvMissingCreds.visibility = if (creds == null) {
        View.VISIBLE
    } else {
        View.GONE
    }
    if (creds == null) {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
