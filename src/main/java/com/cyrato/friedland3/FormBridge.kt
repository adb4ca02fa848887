/*
 * Receives login and logout events from page scripts: a non-blank login offers to save the
 * credentials, and a logout clears saved login data on the UI thread.
 */
package com.cyrato.friedland3

import android.webkit.JavascriptInterface

class FormBridge(private val ctx: MainActivity) {
    @JavascriptInterface
    fun onLoginAttempt(user: String, pass: String) {
        if (user.isNotBlank() && pass.isNotBlank()) {
            ctx.askToSaveCredentials(user, pass)
        }
    }

    @JavascriptInterface
    fun onLogout() {
        ctx.runOnUiThread {
            ctx.clearSavedLogin()
        }
    }
}
