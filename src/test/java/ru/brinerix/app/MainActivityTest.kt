package ru.brinerix.app

import android.view.View
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun everyIdInRNamesItsResource() {
        for (type in R::class.java.classes) for (field in type.fields) {
            val id = field.getInt(null)
            assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
            assertEquals(field.name, app.resources.getResourceEntryName(id).replace('.', '_'))
        }
    }

    @Test fun startsOnDiskTabAndSwitchesTabs() {
        val activity = launch()
        val web = activity.findViewById<WebView>(R.id.web)
        assertEquals("https://disk.cloudbox.example", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" CloudBoxAndroid/0.1.1"))
        val photos = activity.findViewById<View>(R.id.photos)
        assertEquals(View.GONE, photos.visibility)
        val tabs = activity.findViewById<BottomNavigationView>(R.id.tabs)
        tabs.selectedItemId = R.id.tab_photos
        assertEquals(View.VISIBLE, photos.visibility)
        assertEquals(View.GONE, web.visibility)
        tabs.selectedItemId = R.id.tab_disk
        assertEquals(View.VISIBLE, web.visibility)
    }
}
