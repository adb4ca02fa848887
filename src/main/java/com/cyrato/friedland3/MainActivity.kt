/*
 * Hosts the web app in a full-screen WebView that opens links outside the start host in other
 * apps, keeps cookies and web storage, and answers page file inputs with a gallery-or-camera
 * chooser. After each page load it injects scripts that report logout clicks and login form
 * submissions back through FormBridge. On a login page it fills in the stored credentials and
 * submits the form once. Credentials are saved only after the user agrees in a dialog. They live
 * in encrypted preferences through the helpers at the end. A logout wipes those credentials
 * together with cookies, storage, cache and history.
 */
package com.cyrato.friedland3

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import java.io.File

import org.json.JSONObject

/**
 * Preference file name and the two keys shared by saveCreds, loadUser, loadPass and clearCreds.
 */
private const val PREFS_NAME = "login_creds"
private const val KEY_USER = "user"
private const val KEY_PASS = "pass"

/**
 * isInternalUrl compares hosts by literal name, so a change of this host must be made there too,
 * or every page would be treated as external.
 */
private const val START_URL = "https://app.kfl3.de/"
/**
 * onActivityResult uses this code to tell file-chooser results apart from any other result.
 */
private const val FILE_CHOOSER_REQUEST_CODE = 1000

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var splashContainer: View

    /**
     * Limits the save prompt to one per activity instance; clearSavedLogin resets it so the next
     * login can ask again.
     */
    private var askedThisSession = false
    /**
     * Set once stored credentials have been auto-submitted, so a failed login does not resubmit in
     * a loop; it is reset when a page other than an internal login page finishes.
     */
    private var autoLoginTried = false
    /**
     * The WebView's pending file-input callback. It must be answered exactly once, with URIs or
     * with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Target URI of the photo file handed to the camera, used when the result Intent carries no
     * data URI.
     */
    private var cameraImageUri: Uri? = null

    @SuppressLint("SetJavaScriptEnabled", "WebViewDebug")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Splash Layout greifen
        splashContainer = findViewById(R.id.splashContainer)

        val versionText = findViewById<TextView>(R.id.versionText)
        // Any lookup failure, or a null or blank versionName, leaves the label as just "Version".
        val version = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (_: Exception) { "" }
        versionText.text = if (!version.isNullOrBlank()) "Version $version" else "Version"

        webView = findViewById(R.id.webview)

        // The name "AndroidBridge" must match the global that the injected scripts test for before
        // calling onLoginAttempt and onLogout.
        webView.addJavascriptInterface(FormBridge(this), "AndroidBridge")

        // Statusbar-Padding
        val statusBarHeight = run {
            val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resId > 0) resources.getDimensionPixelSize(resId) else 0
        }
        // Only half of the status bar height is added above the page; clipToPadding false still
        // lets content draw into that strip.
        webView.setPadding(0, statusBarHeight / 2, 0, 0)
        webView.clipToPadding = false

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookies are accepted as well, so embedded content from other hosts keeps its
        // session inside the WebView.
        cm.setAcceptThirdPartyCookies(webView, true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            allowContentAccess = true

            // Dark rendering is disabled by the newest available means: the platform setting on
            // API 33+, otherwise the compat setting, otherwise the older force-dark switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setAlgorithmicDarkeningAllowed(false)
            } else if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(this, false)
            } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(this, WebSettingsCompat.FORCE_DARK_OFF)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Only http or https URLs whose host equals the start host, or ends in a dot plus that
            // host, count as internal. A host that just ends in the same letters without the dot,
            // or a parse failure, gives false.
            private fun isInternalUrl(url: String): Boolean {
                val uri = try { Uri.parse(url) } catch (_: Exception) { return false }
                val scheme = uri.scheme?.lowercase() ?: return false
                if (scheme != "https" && scheme != "http") return false
                val host = uri.host?.lowercase() ?: return false
                return host == "app.kfl3.de" || host.endsWith(".app.kfl3.de")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleUrlOverride(request?.url.toString())
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                return handleUrlOverride(url)
            }

            // Returning false lets the WebView load internal URLs itself. External ones go to a
            // system chooser, and true is returned even when no app can open them, so the WebView
            // never loads them.
            private fun handleUrlOverride(url: String): Boolean {
                return if (isInternalUrl(url)) {
                    // مسموح — WebView يفتحه طبيعي
                    false
                } else {
                    // خارجي — نفتحه بتطبيق خارجي
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(Intent.createChooser(intent, "Öffnen mit …"))
                    } catch (e: Exception) { }
                    true
                }
            }

            // Plain substring tests on the lowercased URL, so any path merely containing "/login"
            // also counts as a login page.
            private fun isLoginUrl(url: String): Boolean {
                val u = url.lowercase()
                return listOf("/login", "/anmelden", "/wp-login.php", "um-login", "ultimate-member")
                    .any { u.contains(it) }
            }

            private fun isLogoutUrl(url: String): Boolean {
                val u = url.lowercase()
                return listOf(
                    "logout",
                    "log-out",
                    "wp-login.php?action=logout"
                ).any { u.contains(it) }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // Reaching a logout URL wipes stored credentials and session data, even when the
                // logout started somewhere other than a hooked link.
                if (isLogoutUrl(url)) {
                    this@MainActivity.clearSavedLogin()
                }

                // ترصد اللوج آوت من الروابط/الفورمز اللي فيها logout
                val hookLogoutJs = """
                    (function(){
                      var logoutLinks = document.querySelectorAll('a[href*="logout"], a[href*="log-out"], a[href*="wp-login.php?action=logout"]');
                      logoutLinks.forEach(function(link){
                        if (!link.dataset.androidLogoutHooked) {
                          link.dataset.androidLogoutHooked = "1";
                          link.addEventListener('click', function(){
                            if (window.AndroidBridge && AndroidBridge.onLogout) {
                              AndroidBridge.onLogout();
                            }
                          });
                        }
                      });

                      var logoutForms = document.querySelectorAll('form[action*="logout"], form[action*="log-out"]');
                      logoutForms.forEach(function(form){
                        if (!form.dataset.androidLogoutHooked) {
                          form.dataset.androidLogoutHooked = "1";
                          form.addEventListener('submit', function(){
                            if (window.AndroidBridge && AndroidBridge.onLogout) {
                              AndroidBridge.onLogout();
                            }
                          });
                        }
                      });
                    })();
                """.trimIndent()

                // The dataset marker keeps repeated injections on the same document from attaching
                // a second listener, so a single click calls onLogout only once.
                view.evaluateJavascript(hookLogoutJs, null)

                // Autofill and form hooking run only on internal login pages; stored credentials
                // never go to pages on other hosts.
                if (isInternalUrl(url) && isLoginUrl(url)) {
                    val u = loadUser(this@MainActivity)
                    val p = loadPass(this@MainActivity)

                    if (u.isNotBlank() || p.isNotBlank()) {
                        // JSONObject.quote turns each value into a quoted, escaped JS string
                        // literal. autoLoginTried is written in as its value right now, so the
                        // first login page gets false and clicks submit after 700 ms, while later
                        // ones only fill the fields.
                        val js = """
                                (function(){
                                  var u = document.querySelector('input[type=email], input[name="username"], input[name="user_login"], input[name="um-username"], input[name*="user_email"], input[name="log"], input[type=text]');
                                  var p = document.querySelector('input[type=password], input[name="user_pass"], input[name="password"], input[name="pwd"]');
                                  var btn = document.querySelector('button[type="submit"], input[type="submit"], button[name="wp-submit"]');

                                  if (u) u.value = ${JSONObject.quote(u)};
                                  if (p) p.value = ${JSONObject.quote(p)};

                                  if (u && p && u.value && p.value && btn && !${autoLoginTried}) {
                                      setTimeout(function(){
                                          btn.click();
                                      }, 700);
                                  }
                                })();
                            """.trimIndent()

                        // This runs after the script text is built, so the first script still
                        // carries false. The flag is set only when both stored values are
                        // non-blank, matching the script's own check before clicking.
                        if (!autoLoginTried && u.isNotBlank() && p.isNotBlank()) {
                            autoLoginTried = true
                        }

                        view.evaluateJavascript(js, null)
                    }

                    // Hooks only the first form on the page. On submit it reads the same fields
                    // the autofill uses, with empty strings when a field is missing, and passes
                    // them to onLoginAttempt, which ignores blank values.
                    val hookFormJs = """
                        (function(){
                          var form = document.querySelector('form');
                          if(!form) return;

                          if (!form.dataset.androidLoginHooked) {
                            form.dataset.androidLoginHooked = "1";
                            form.addEventListener('submit', function(){
                              var u = (document.querySelector('input[type=email], input[name="username"], input[name="user_login"], input[name="um-username"], input[name*="user_email"], input[name="log"], input[type=text]') || {}).value || "";
                              var p = (document.querySelector('input[type=password], input[name="user_pass"], input[name="password"], input[name="pwd"]') || {}).value || "";
                              if (window.AndroidBridge && AndroidBridge.onLoginAttempt) {
                                AndroidBridge.onLoginAttempt(u, p);
                              }
                            }, {once:false});
                          }
                        })();
                    """.trimIndent()

                    view.evaluateJavascript(hookFormJs, null)
                } else {
                    // Any page that is not an internal login page re-arms auto-login, so a later
                    // visit to the login page submits once again.
                    autoLoginTried = false
                }

                // Splash verstecken nach erstem Laden
                splashContainer.visibility = View.GONE
            }

            // Returning true tells the system the crash was handled, so the app process survives.
            // The session is wiped, the dead WebView destroyed and the activity recreated, which
            // runs onCreate again with a new WebView.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                this@MainActivity.clearWebViewSessionData()
                try { view.destroy() } catch (_: Exception) { }
                this@MainActivity.recreate()
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A chooser still pending would otherwise never be answered; it is cancelled with
                // null before the new callback is stored.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                }

                var cameraIntent: Intent? = null
                val takePicIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The camera option is offered only when some app can handle image capture. The
                // photo goes to a temp file in app-specific Pictures storage, shared through the
                // FileProvider with read and write grants.
                if (takePicIntent.resolveActivity(this@MainActivity.packageManager) != null) {
                    val photoFile = File.createTempFile(
                        "IMG_",
                        ".jpg",
                        this@MainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    )

                    cameraImageUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "com.cyrato.friedland3.fileprovider",
                        photoFile
                    )

                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                    takePicIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    takePicIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    cameraIntent = takePicIntent
                }

                val chooser = Intent.createChooser(galleryIntent, "Foto aufnehmen oder auswählen")
                val extraIntents = mutableListOf<Intent>()
                if (cameraIntent != null) extraIntents.add(cameraIntent)
                // The camera intent goes in as an extra initial option, so one chooser shows both
                // gallery apps and the camera; the list may be empty.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())

                // Returning true claims the request; the callback is then answered in
                // onActivityResult.
                this@MainActivity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE)
                return true
            }
        }

        webView.loadUrl(START_URL)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through WebView history first. Once there is none, the callback
                // disables itself and dispatches again, so the default back handling runs.
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        enableImmersiveMode()

        // On API 33+ notification permission is requested once per launch while it is not granted;
        // the result is not handled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    123
                )
            }
        }
    }

    /**
     * Clears all cookies and writes the removal to disk, then drops all web storage. The WebView
     * cache, history and form data are cleared only if the WebView was already set up, since this
     * can run before onCreate has assigned it.
     */
    private fun clearWebViewSessionData() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()

        WebStorage.getInstance().deleteAllData()
        if (::webView.isInitialized) {
            webView.clearCache(true)
            webView.clearHistory()
            webView.clearFormData()
        }
    }

    /**
     * Hides the navigation bar with sticky immersive flags; the layout flags keep the content size
     * stable when the bar appears briefly.
     */
    private fun enableImmersiveMode() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back after dialogs, choosers or other apps, which can bring the system bars
        // back, so immersive mode is set again.
        if (hasFocus) {
            enableImmersiveMode()
        }
    }

    /**
     * Called from the bridge, which runs off the UI thread. The session flag is checked and set
     * there, and only the dialog is posted to the UI thread. Declining stores nothing but still
     * uses up this session's one prompt.
     */
    fun askToSaveCredentials(user: String, pass: String) {
        if (askedThisSession) return
        askedThisSession = true

        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("Zugangsdaten speichern?")
                .setMessage("Möchtest du deine Zugangsdaten in der App speichern, damit du beim nächsten Start automatisch angemeldet wirst?")
                .setPositiveButton("Ja") { _, _ ->
                    saveCreds(this, user, pass)
                }
                .setNegativeButton("Nein", null)
                .show()
        }
    }

    /**
     * Resets both session flags along with the credentials, so a new login is prompted and
     * auto-submitted as if the app were freshly started.
     */
    fun clearSavedLogin() {
        clearCreds(this)
        askedThisSession = false
        autoLoginTried = false
        clearWebViewSessionData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            var result: Array<Uri>? = null

            // When the result Intent has a data URI, as after a gallery pick, that URI is used;
            // otherwise the prepared camera URI is used. Cancelling, or having neither, answers
            // with null.
            if (resultCode == Activity.RESULT_OK) {
                data?.data?.let { uri -> result = arrayOf(uri) }
                    ?: cameraImageUri?.let { uri -> result = arrayOf(uri) }
            }

            // The callback is always answered and then cleared, together with the camera URI, so
            // the next file input starts from a clean state.
            filePathCallback?.onReceiveValue(result)
            filePathCallback = null
            cameraImageUri = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPause() {
        super.onPause()
        // Writes in-memory cookies to disk whenever the activity leaves the foreground, so the
        // login session outlives the process.
        CookieManager.getInstance().flush()
    }

    override fun onStop() {
        super.onStop()
        CookieManager.getInstance().flush()
    }
}

// Helpers
private fun securePrefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
    context,
    PREFS_NAME,
    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
)

/**
 * Each helper opens the encrypted preferences afresh, with the master key using AES-256-GCM.
 * apply() writes both values asynchronously in a single edit.
 */
private fun saveCreds(context: Context, user: String, pass: String) {
    securePrefs(context)
        .edit()
        .putString(KEY_USER, user)
        .putString(KEY_PASS, pass)
        .apply()
}

/**
 * A missing key and a null value both read back as an empty string, which onPageFinished treats as
 * nothing stored; loadPass does the same for the password.
 */
private fun loadUser(context: Context): String =
    securePrefs(context).getString(KEY_USER, "") ?: ""

private fun loadPass(context: Context): String =
    securePrefs(context).getString(KEY_PASS, "") ?: ""

/**
 * clear() removes every entry in the credentials file, so both the user and the password go in one
 * edit.
 */
private fun clearCreds(context: Context) {
    securePrefs(context).edit().clear().apply()
}
