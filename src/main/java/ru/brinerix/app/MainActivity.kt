/*
 * Hosts the disk website in a WebView on one tab and the background photo-upload settings on the
 * other. The WebView keeps navigation on the disk's host and sends other links to external apps.
 * It also routes file inputs through a system picker and hands downloads to DownloadManager with
 * the page's cookies. The photo tab writes Prefs, calls PhotoWorker.schedule after each setting
 * change, and redraws through render, which reads the controls' state back from Prefs. Login calls
 * Api on a background thread and reopens its dialog in code mode when the server answers 428.
 */
package ru.brinerix.app

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var web: WebView
    private lateinit var photos: View
    /**
     * Pending callback from the page's file input. It is cleared after delivery, and an unanswered
     * one is completed with null before being replaced.
     */
    private var chooserCallback: ValueCallback<Array<Uri>>? = null
    private val chooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // parseResult turns the picker's result into the Uri array the page expects. A
            // cancelled picker yields null, which still completes the page's request.
            chooserCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data)
            )
            chooserCallback = null
        }
    private val mediaPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.any { !it }) {
                Toast.makeText(this, "Без доступа к галерее автозагрузка не работает", Toast.LENGTH_LONG).show()
                render()
                return@registerForActivityResult
            }
            // With every permission granted, this matches the already-granted path in
            // requestMedia: enable, schedule with true, redraw.
            prefs.enabled = true
            PhotoWorker.schedule(this, true)
            render()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        web = findViewById(R.id.web)
        photos = findViewById(R.id.photos)

        setupWeb()
        setupPhotos()

        val tabs = findViewById<BottomNavigationView>(R.id.tabs)
        tabs.setOnItemSelectedListener {
            // Every tab other than the disk tab shows the photo panel. Switching to it re-renders
            // so the panel picks up anything stored since it was last shown.
            val disk = it.itemId == R.id.tab_disk
            web.visibility = if (disk) View.VISIBLE else View.GONE
            photos.visibility = if (disk) View.GONE else View.VISIBLE
            if (!disk) render()
            true
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history only while the disk tab is visible. On the photo
                // tab, or at the first page, it closes the activity.
                if (web.visibility == View.VISIBLE && web.canGoBack()) web.goBack() else finish()
            }
        })
        // A fresh start loads the disk home page. After recreation the WebView restores the
        // history saved in onSaveInstanceState instead of reloading.
        if (savedInstanceState == null) {
            web.loadUrl("https://disk.cloudbox.example")
        } else {
            web.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWeb() {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Appends an app marker and version to the default agent string. Downloads reuse this
        // value through the listener's ua argument.
        web.settings.userAgentString = web.settings.userAgentString + " CloudBoxAndroid/${BuildConfigVersion.NAME}"
        CookieManager.getInstance().setAcceptCookie(true)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // Returning false lets the WebView load same-host URLs itself.
                val uri = r.url
                // Links to other hosts open outside the app, when an installed app can open them
                if (uri.host == Uri.parse("https://disk.cloudbox.example").host) return false
                // For other hosts, returning true stops the WebView from loading the URL even when
                // no app can open it, so the user only sees the toast.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, "Нет приложения, чтобы открыть ссылку", Toast.LENGTH_SHORT).show()
                }
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(v: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // Completes any earlier unanswered request with null before the new callback takes
                // its place, so no page request is left waiting.
                chooserCallback?.onReceiveValue(null)
                chooserCallback = callback
                // createIntent builds the picker intent from the input's accepted types. Multiple
                // selection is added only for inputs that allow several files.
                val intent = params.createIntent().putExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE,
                    params.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                )
                chooser.launch(intent)
                // Returning true tells the WebView the result will arrive later through the stored
                // callback.
                return true
            }
        }
        web.setDownloadListener { url, ua, disposition, type, _ ->
            val name = URLUtil.guessFileName(url, disposition, type)
            // Cookies and user agent are copied onto the request because DownloadManager fetches
            // the file outside the WebView's session.
            val request = DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", ua)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            getSystemService(DownloadManager::class.java).enqueue(request)
            Toast.makeText(this, "Скачивается: $name", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupPhotos() {
        findViewById<Button>(R.id.login).setOnClickListener { login(false) }
        // Logout clears Prefs, reschedules PhotoWorker, then redraws the panel in its logged-out
        // form.
        findViewById<Button>(R.id.logout).setOnClickListener { prefs.clear(); PhotoWorker.schedule(this); render() }
        findViewById<MaterialSwitch>(R.id.enabled).setOnCheckedChangeListener { _, on ->
            if (on == prefs.enabled) return@setOnCheckedChangeListener
            if (on) requestMedia() else { prefs.enabled = false; PhotoWorker.schedule(this); render() }
        }
        findViewById<MaterialSwitch>(R.id.wifi).setOnCheckedChangeListener { _, on ->
            prefs.wifiOnly = on
            PhotoWorker.schedule(this)
        }
        findViewById<Button>(R.id.now).setOnClickListener {
            PhotoWorker.schedule(this, true)
            Toast.makeText(this, "Загрузка начнётся, как только будет подходящая сеть", Toast.LENGTH_SHORT).show()
        }
    }

    private fun requestMedia() {
        // API 33 and later use separate image and video permissions; older versions need the
        // single storage-read permission.
        val perms = if (Build.VERSION.SDK_INT >= 33)
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        else arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // When every permission is already held, the system dialog is skipped and upload is
        // enabled directly.
        if (perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            prefs.enabled = true
            PhotoWorker.schedule(this, true)
            render()
        } else mediaPermission.launch(perms)
    }

    private fun render() {
        // A stored token is what counts as logged in. The email shown is whatever was saved at
        // login.
        val logged = prefs.token != null
        findViewById<TextView>(R.id.account).text = if (logged) "Аккаунт: ${prefs.email}"
            else "Чтобы фото загружались в фоне, войдите почтой и паролем от диска."
        findViewById<Button>(R.id.login).visibility = if (logged) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.logout).visibility = if (logged) View.VISIBLE else View.GONE
        // Without a token the upload controls stay visible but disabled.
        listOf(R.id.enabled, R.id.wifi, R.id.now).forEach { findViewById<View>(it).isEnabled = logged }
        // Shows on only when both enabled and logged in, so an enabled flag left set without a
        // token still appears off.
        findViewById<MaterialSwitch>(R.id.enabled).isChecked = prefs.enabled && logged
        findViewById<MaterialSwitch>(R.id.wifi).isChecked = prefs.wifiOnly
        findViewById<TextView>(R.id.status).text = prefs.status
    }

    /**
     * Shows either the email and password form or, with needsCode, only a code field. The email
     * and password are passed back in so the second step sends them again with the code.
     */
    private fun login(needsCode: Boolean, email: String = "", password: String = "") {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        val mail = EditText(this).apply {
            hint = "Почта"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; setText(email)
        }
        val pass = EditText(this).apply {
            hint = "Пароль"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(password)
        }
        val code = EditText(this).apply { hint = "Код из приложения"; inputType = InputType.TYPE_CLASS_NUMBER }
        if (needsCode) box.addView(code) else { box.addView(mail); box.addView(pass) }

        AlertDialog.Builder(this)
            .setTitle(if (needsCode) "Код из приложения на телефоне" else "Вход для автозагрузки")
            .setView(box)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Войти") { _, _ ->
                val e = if (needsCode) email else mail.text.toString().trim()
                val p = if (needsCode) password else pass.text.toString()
                val c = if (needsCode) code.text.toString().trim() else null
                // The network call runs off the main thread, and each UI change goes back through
                // runOnUiThread.
                thread {
                    try {
                        val json = Api(null).login(e, p, c, Build.MANUFACTURER + " " + Build.MODEL)
                        // A missing token or user object throws JSONException, which lands in the
                        // generic catch. A missing email falls back to the one typed.
                        prefs.token = json.getString("token")
                        prefs.email = json.getJSONObject("user").optString("email", e)
                        runOnUiThread { render() }
                    } catch (err: ApiError) {
                        runOnUiThread {
                            // 428: the server asks for a one-time code
                            if (err.status == 428) login(true, e, p)
                            else Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
                        }
                    } catch (err: Exception) {
                        // Any failure other than ApiError, including an unreadable response, is
                        // reported as no connection.
                        runOnUiThread { Toast.makeText(this, "Нет связи с диском", Toast.LENGTH_LONG).show() }
                    }
                }
            }
            .show()
    }
}
