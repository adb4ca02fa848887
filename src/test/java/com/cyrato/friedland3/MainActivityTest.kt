/*
 * Tests the main activity under Robolectric by launching it through launch(), then calling the
 * WebView's client, chrome client and "AndroidBridge" object directly, as the WebView would. The
 * lazy properties build on one another, from controller to activity to webView to client and
 * bridge, so the first one a test touches starts the app, once per test instance. finish()
 * collects the scripts the app runs, answer() clicks a button on the newest dialog, and saved()
 * decrypts what was stored. The tests cover login saving and filling, logout, links, photo upload,
 * back presses and renderer crashes.
 */
package com.cyrato.friedland3

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * START must equal the first URL the activity loads exactly, trailing slash included, and is also
 * the URL whose cookies are checked.
 */
private const val START = "https://app.kfl3.de/"
private const val LOGIN = "https://app.kfl3.de/login"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller by lazy { launch() }
    private val activity by lazy { controller.get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webview) }
    private val client by lazy { shadowOf(webView).webViewClient }
    /**
     * The cast throws if the object registered under "AndroidBridge" is not a FormBridge, so wrong
     * wiring fails at once.
     */
    private val bridge by lazy { shadowOf(webView).getJavascriptInterface("AndroidBridge") as FormBridge }

    /** Finishes loading [url] as the WebView would, and gives back the scripts that the app ran on it. */
    private fun finish(url: String): List<String> {
        val scripts = mutableListOf<String>()
        // A throwaway WebView whose evaluateJavascript only records the script, so the test can
        // read each script as a string in the order the app ran it.
        client.onPageFinished(object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }
        }, url)
        return scripts
    }

    /**
     * Expects a dialog to be showing already; idling the main looper runs whatever the click
     * posted before the test checks the result.
     */
    private fun answer(button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens the same file with the same key and value schemes, so it returns decrypted entries; an
     * empty map means nothing was saved.
     */
    private fun saved(): Map<String, *> = EncryptedSharedPreferences.create(
        activity, "login_creds", MasterKey.Builder(activity).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    ).all

    /**
     * Returns null when START has no cookies, which is what the logout and crash tests expect.
     */
    private fun cookie() = CookieManager.getInstance().getCookie(START)

    @Test
    fun startShowsVersionAndLoadsTheWebApp() {
        assertEquals("Version 1.0", activity.findViewById<TextView>(R.id.versionText).text.toString())
        assertEquals(START, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is FormBridge)
        // Starting the activity asks for the notification permission and nothing else.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun splashHidesOnceAPageHasLoaded() {
        val splash = activity.findViewById<View>(R.id.splashContainer)
        assertTrue(splash.isShown)
        client.onPageFinished(webView, START)
        assertFalse(splash.isShown)
    }

    @Test
    fun ownLinksStayInsideOthersOpenOutside() {
        fun open(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        shadowOf(activity).nextStartedActivity // the notification permission request
        assertFalse(open("https://app.kfl3.de/news"))
        // A subdomain over plain http still stays in the WebView.
        assertFalse(open("http://shop.app.kfl3.de/"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The last URL begins with the app's host name but belongs to another host, so only the
        // real host may decide; every URL here must open a chooser around an ACTION_VIEW intent.
        for (url in listOf("https://example.org/", "mailto:info@example.org", "tel:+4930123", "https://app.kfl3.de.example.com/")) {
            assertTrue(url, open(url))
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals("Öffnen mit …", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
    }

    @Test
    fun loginIsOfferedOnceASessionAndSavedEncryptedOnYes() {
        // A username of only spaces, or an empty password, must not lead to the save dialog.
        bridge.onLoginAttempt(" ", "geheim")
        bridge.onLoginAttempt("anna", "")
        assertNull(ShadowDialog.getLatestDialog())
        bridge.onLoginAttempt("anna", "geheim")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Zugangsdaten speichern?", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(mapOf("user" to "anna", "pass" to "geheim"), saved())
        assertFalse(activity.getSharedPreferences("login_creds", 0).all.values.any { "geheim" in it.toString() })
        // A second attempt in the same session shows no new dialog: the newest dialog is still the
        // first one.
        bridge.onLoginAttempt("anna", "anders")
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun noSavesNothing() {
        bridge.onLoginAttempt("anna", "geheim")
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(emptyMap<String, Any>(), saved())
    }

    @Test
    fun savedLoginIsFilledInAndSubmittedOnce() {
        assertEquals(2, finish(LOGIN).size) // nothing saved: the two hooks alone
        // The quote inside the password checks escaping; the fill-in script must contain it as \"
        // within the string literal.
        bridge.onLoginAttempt("anna", "ge\"heim")
        answer(DialogInterface.BUTTON_POSITIVE)
        val scripts = finish(LOGIN)
        assertTrue(scripts[1], "u.value = \"anna\";" in scripts[1] && "p.value = \"ge\\\"heim\";" in scripts[1])
        // On the first login page the button check reads !false, so the form may be submitted; on
        // the next login-type page it reads !true.
        assertTrue("btn && !false" in scripts[1])
        assertTrue("AndroidBridge.onLoginAttempt(u, p)" in scripts[2])
        assertTrue("btn && !true" in finish("https://app.kfl3.de/anmelden")[1])
        assertEquals(1, finish("https://app.kfl3.de/mein-konto/").size) // the account page: nothing filled in or hooked
        // After a non-login page has loaded, the login page again gets !false.
        assertTrue("btn && !false" in finish(LOGIN)[1])
    }

    @Test
    fun logoutForgetsLoginAndSession() {
        bridge.onLoginAttempt("anna", "geheim")
        answer(DialogInterface.BUTTON_POSITIVE)
        CookieManager.getInstance().setCookie(START, "sid=1")
        // Loading the logout URL clears the saved login and the cookies; the bridge's onLogout()
        // below must do the same.
        finish("https://app.kfl3.de/wp-login.php?action=logout")
        assertEquals(emptyMap<String, Any>(), saved())
        assertNull(cookie())

        bridge.onLoginAttempt("anna", "geheim")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("anna", saved()["user"])
        CookieManager.getInstance().setCookie(START, "sid=2")
        bridge.onLogout()
        assertEquals(emptyMap<String, Any>(), saved())
        assertNull(cookie())
    }

    @Test
    fun photoUploadOffersGalleryAndCamera() {
        // Registering an app for ACTION_IMAGE_CAPTURE makes the camera intent resolvable, so the
        // chooser can offer it as an extra intent.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
        })
        val results = mutableListOf<Array<Uri>?>()
        fun choose(): Intent {
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { results += it }, null))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        val chooser = choose()
        assertEquals("Foto aufnehmen oder auswählen", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)
        val picked = Uri.parse("content://media/external/images/1")
        // A gallery result hands its data URI to the page's callback as a one-item array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), results.last())

        val withCamera = choose()
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content" to "com.cyrato.friedland3.fileprovider", photo.scheme to photo.authority)
        // The camera returns no data, so the callback gets the file provider URI that was passed
        // as EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(withCamera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), results.last())

        // A cancelled chooser must still answer the callback, with null.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertNull(results.last())
    }

    @Test
    @Suppress("DEPRECATION") // the press as the system hands it on
    fun backGoesBackInTheWebViewElseLeaves() {
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // With no WebView history the press falls through to the default handling, which finishes
        // the activity.
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rendererCrashClearsSessionAndRecreates() {
        CookieManager.getInstance().setCookie(START, "sid=1")
        val crashed = activity
        // Returning true reports the crash as handled; Android ends the app's process when this
        // returns false.
        assertTrue(client.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertNull(cookie())
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // The activity is recreated by posted work, so the looper must idle before the new
        // instance replaces the crashed one in the controller.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(crashed.isDestroyed && controller.get() !== crashed)
    }
}
