package com.cyrato.friedland3

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.AndroidKeyStoreProvider

/** Starts the app as Android would, from the manifest's launcher entry: `mvn -q test -Dtest=Launcher`. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = launch().get()
        println(activity.findViewById<TextView>(R.id.versionText).text)
        println("Splash shown: " + activity.findViewById<View>(R.id.splashContainer).isShown)
        println("WebView loads: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}

/** The host's part: the device keystore, then the package's launch intent through create, start and resume. */
@Suppress("UNCHECKED_CAST")
fun launch(): ActivityController<Activity> {
    AndroidKeyStoreProvider.install()
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}
