/*
 * Checks MainActivity's two tabs: the WebView tab on the disk site and the photo auto-upload
 * settings tab. The tests reach the WebView's clients through Robolectric shadows and call them
 * directly. They then read started intents, toasts, DownloadManager requests and permission
 * requests back from shadows, and check Prefs and the unique works "photos" and "photos-now" after
 * each action. Most tests begin with launch(), which sets up the synchronous test WorkManager
 * first. loggedIn writes Prefs before launch so the activity finds them on start.
 */
package ru.brinerix.app

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.TextView
import java.lang.reflect.Proxy
import androidx.work.NetworkType
import androidx.work.WorkInfo
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun MainActivity.web() = findViewById<WebView>(R.id.web)
    private fun MainActivity.switch(id: Int) = findViewById<MaterialSwitch>(id)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Setting selectedItemId fires the navigation's selection listener as a tap would; returning
     * the activity lets calls chain.
     */
    private fun MainActivity.show(tab: Int) = apply { findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = tab }
    /**
     * Writes Prefs as a finished sign-in would; no StorageStub runs in these tests, so token "t"
     * is never checked by a server.
     */
    private fun loggedIn(enabled: Boolean = false) = Prefs(app).run { token = "t"; email = "me@mail.ru"; this.enabled = enabled }

    @Test fun everyIdInRNamesItsResource() {
        // Each nested class of R (string, id, layout and so on) holds int ids; resources must map
        // every id back to that type and field name.
        for (type in R::class.java.classes) for (field in type.fields) {
            val id = field.getInt(null)
            assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
            // Dots in resource names become underscores in R field names, so a style named
            // Theme.App is the field Theme_App.
            assertEquals(field.name, app.resources.getResourceEntryName(id).replace('.', '_'))
        }
    }

    @Test fun startsOnDiskTabAndSwitchesTabs() {
        val activity = launch()
        val web = activity.web()
        assertEquals("https://disk.cloudbox.example", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        // The app's suffix is appended to the WebView's own user agent, so only the end is
        // checked.
        assertTrue(web.settings.userAgentString.endsWith(" CloudBoxAndroid/0.1.1"))
        val photos = activity.findViewById<View>(R.id.photos)
        // The tabs toggle visibility of two panels in one activity: photos start hidden, and
        // showing one hides the other.
        assertEquals(View.GONE, photos.visibility)
        activity.show(R.id.tab_photos)
        assertEquals(View.VISIBLE, photos.visibility)
        assertEquals(View.GONE, web.visibility)
        activity.show(R.id.tab_disk)
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test fun linksToOtherHostsOpenOutside() {
        val activity = launch()
        // Calls the WebViewClient directly with a minimal main-frame request; true means the app
        // took the link, false lets the WebView load it.
        fun open(url: String) = shadowOf(activity.web()).webViewClient.shouldOverrideUrlLoading(activity.web(), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(open("https://disk.cloudbox.example/files/1"))
        // A link on the disk host stays in the WebView and starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(open("https://example.org/a"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/a", started.dataString)
        // From here Robolectric throws ActivityNotFoundException for intents no activity resolves,
        // so mailto takes the app's no-handler path and toast.
        shadowOf(app).checkActivities(true)
        assertTrue(open("mailto:me@mail.ru"))
        assertEquals("Нет приложения, чтобы открыть ссылку", ShadowToast.getTextOfLatestToast())
    }

    @Test fun fileInputOpensPickerAndAnswersPage() {
        // Robolectric has no WebView engine: this stands in for its reading of the picker's result.
        val loader = javaClass.classLoader
        // The proxy answers any Statics call by reading args[0] as the result code and args[1] as
        // the intent, giving the intent's data as a one-element array on RESULT_OK and null
        // otherwise.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        // With sProviderInstance set, WebViewFactory hands out this provider proxy, whose every
        // method returns the Statics proxy above.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance",
            Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        val activity = launch()
        val answers = ArrayList<List<Uri>?>()
        // Each answer the app gives the page's ValueCallback is recorded, with null kept as null.
        fun pick(mode: Int) = shadowOf(activity.web()).webChromeClient.onShowFileChooser(activity.web(),
            ValueCallback<Array<Uri>> { answers.add(it?.toList()) }, object : FileChooserParams() {
                override fun getMode() = mode
                override fun getAcceptTypes() = arrayOf("*/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            })
        pick(FileChooserParams.MODE_OPEN_MULTIPLE)
        var asked = shadowOf(activity).nextStartedActivityForResult.intent
        // Multiple mode must reach the picker intent as EXTRA_ALLOW_MULTIPLE.
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // One picked URI comes back through the Statics proxy as a one-element list.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/1")))
        assertEquals(listOf(Uri.parse("content://f/1")), answers.last())
        pick(FileChooserParams.MODE_OPEN)
        asked = shadowOf(activity).nextStartedActivityForResult.intent
        // The default here is true, so this passes only if the app puts the extra explicitly as
        // false.
        assertFalse(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // A second request answers the pending one with null; a cancelled pick answers null.
        pick(FileChooserParams.MODE_OPEN)
        // drop(1) skips the first, answered pick; the single-mode request still open got null when
        // the next one arrived.
        assertEquals(listOf(null), answers.drop(1))
        // A cancelled result with no intent is answered with null, leaving two nulls.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), answers.drop(1))
    }

    @Test fun downloadIsQueuedWithCookieAndUserAgent() {
        val activity = launch()
        // The cookie is set for the disk host before the download starts, so the request must copy
        // it into a Cookie header.
        CookieManager.getInstance().setCookie("https://disk.cloudbox.example", "session=abc")
        // Arguments are url, user agent, content disposition, mime type and length; the file name
        // is expected from the disposition's filename.
        shadowOf(activity.web()).downloadListener.onDownloadStart("https://disk.cloudbox.example/d/7",
            "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        // The first request queued with the shadow DownloadManager.
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("https://disk.cloudbox.example/d/7", request.uri.toString())
        val headers = request.requestHeaders.associate { it.first to it.second }
        // Exactly these two headers: the User-Agent comes from the listener's argument "UA/1", not
        // from the WebView settings.
        assertEquals(mapOf("Cookie" to "session=abc", "User-Agent" to "UA/1"), headers)
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertEquals("Скачивается: report.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test fun backWalksPageHistoryAndRecreationRestoresIt() {
        startWork()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Two history entries give the page something to go back to before the activity is
        // rebuilt.
        listOf("", "/files").forEach { shadowOf(controller.get().web()).pushEntryToHistory("https://disk.cloudbox.example$it") }
        // recreate destroys the activity and builds a new one from its saved state, so the WebView
        // read next is a new instance.
        controller.recreate()
        val web = controller.get().web()
        // A reload would start a new history with the start page alone.
        assertTrue(web.canGoBack())
        controller.get().onBackPressedDispatcher.onBackPressed()
        // On the disk tab with history, back goes back one page instead of closing.
        assertEquals(1, shadowOf(web).goBackInvocations)
        // On the photos tab, back is not taken by page history, so the activity finishes.
        controller.get().show(R.id.tab_photos).onBackPressedDispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)
    }

    @Test fun photosTabShowsLoginStateAndSettings() {
        val activity = launch().show(R.id.tab_photos)
        assertTrue(activity.text(R.id.account).startsWith("Чтобы фото загружались"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logout).visibility)
        // Logged out, the three upload controls are disabled and the switch stays off.
        listOf(R.id.enabled, R.id.wifi, R.id.now).forEach { assertFalse(activity.findViewById<View>(it).isEnabled) }
        assertFalse(activity.switch(R.id.enabled).isChecked)
        loggedIn(enabled = true)
        Prefs(app).run { wifiOnly = false; status = "Загружено файлов: 2. 01.02 10:00" }
        // Prefs written after launch are picked up by showing the photos tab again.
        activity.show(R.id.tab_disk).show(R.id.tab_photos)
        assertEquals("Аккаунт: me@mail.ru", activity.text(R.id.account))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logout).visibility)
        listOf(R.id.enabled, R.id.wifi, R.id.now).forEach { assertTrue(activity.findViewById<View>(it).isEnabled) }
        assertTrue(activity.switch(R.id.enabled).isChecked)
        assertFalse(activity.switch(R.id.wifi).isChecked)
        assertEquals("Загружено файлов: 2. 01.02 10:00", activity.text(R.id.status))
    }

    @Test fun logoutClearsSettingsAndStopsUpload() {
        loggedIn(enabled = true)
        val activity = launch().show(R.id.tab_photos)
        // Schedules the periodic "photos" work so logout has a work to cancel.
        PhotoWorker.schedule(activity)
        activity.findViewById<View>(R.id.logout).performClick()
        assertNull(Prefs(app).token)
        assertFalse(Prefs(app).enabled)
        // single() also proves there is exactly one work under the name.
        assertEquals(WorkInfo.State.CANCELLED, works("photos").single().state)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login).visibility)
    }

    @Test fun autoUploadSwitchAsksForGalleryAccess() {
        loggedIn()
        val activity = launch().show(R.id.tab_photos)
        // Checking the switch in code fires its listener; without access, the app asks for both
        // media permissions.
        activity.switch(R.id.enabled).isChecked = true
        var asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO), asked.requestedPermissions.toList())
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED: images granted, video denied. One
        // denial is enough to refuse, so the switch turns back off and no work is queued.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1))
        assertEquals("Без доступа к галерее автозагрузка не работает", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.switch(R.id.enabled).isChecked)
        assertFalse(Prefs(app).enabled)
        assertTrue(works("photos").isEmpty())

        activity.switch(R.id.enabled).isChecked = true
        asked = shadowOf(activity).lastRequestedPermission
        // Granting in the shadow makes later permission checks pass, which the last step relies
        // on.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertTrue(Prefs(app).enabled)
        assertEquals(WorkInfo.State.ENQUEUED, works("photos").single().state)
        // Enabling queues both the periodic work and one immediate run.
        assertEquals(WorkInfo.State.ENQUEUED, works("photos-now").single().state)

        activity.switch(R.id.enabled).isChecked = false
        assertFalse(Prefs(app).enabled)
        // Turning off cancels the periodic work; "photos-now" is not checked.
        assertEquals(WorkInfo.State.CANCELLED, works("photos").single().state)
        // Already granted: no dialog this time.
        activity.switch(R.id.enabled).isChecked = true
        assertTrue(Prefs(app).enabled)
        // An unchanged last request shows that no new permission request was made.
        assertEquals(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test fun wifiOnlySwitchSetsNetworkConstraint() {
        loggedIn(enabled = true)
        val activity = launch().show(R.id.tab_photos)
        activity.switch(R.id.wifi).isChecked = false
        assertFalse(Prefs(app).wifiOnly)
        // Still one "photos" work, whose network constraint follows the switch: CONNECTED when
        // off, UNMETERED when on.
        assertEquals(NetworkType.CONNECTED, works("photos").single().constraints.requiredNetworkType)
        activity.switch(R.id.wifi).isChecked = true
        assertTrue(Prefs(app).wifiOnly)
        assertEquals(NetworkType.UNMETERED, works("photos").single().constraints.requiredNetworkType)
    }

    @Test fun uploadNowQueuesOneRun() {
        loggedIn(enabled = true)
        val activity = launch().show(R.id.tab_photos)
        activity.findViewById<View>(R.id.now).performClick()
        // One tap queues exactly one immediate run and tells the user it waits for a suitable
        // network.
        assertEquals(WorkInfo.State.ENQUEUED, works("photos-now").single().state)
        assertEquals("Загрузка начнётся, как только будет подходящая сеть", ShadowToast.getTextOfLatestToast())
    }
}
