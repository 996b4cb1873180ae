/*
 * Drives sign-in from the photos tab through the login dialogs, with and without a StorageStub
 * answering. The tests wait on toasts, Prefs and the account text because answers arrive from
 * other threads. The last test calls Api directly to see how a bare 404 becomes an ApiError.
 */
package ru.brinerix.app

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.brinerix.stub.StorageStub

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Collects EditTexts depth-first in layout order, which submit relies on to pair typed strings
     * with fields.
     */
    private fun fields(v: View): List<EditText> =
        if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { fields(v.getChildAt(it)) } else emptyList()

    /** Types into the latest dialog's fields and presses its login button. */
    private fun submit(vararg typed: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // zip stops at the shorter list, so one string fills only the first field, as in the code
        // dialog.
        fields(dialog.window!!.decorView).zip(typed).forEach { (field, text) -> field.setText(text) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog
    }

    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test fun logsInFromPhotosTab() {
        val activity = launch()
        activity.findViewById<View>(R.id.login).performClick()
        submit("me@mail.ru", "secret")
        // No StorageStub is running yet, so the sign-in cannot reach a server.
        toast("Нет связи с диском")
        StorageStub("me@mail.ru", "secret").use {
            activity.findViewById<View>(R.id.login).performClick()
            submit("me@mail.ru", "wrong")
            toast("Неверная почта или пароль")
            assertNull(Prefs(app).token)
            activity.findViewById<View>(R.id.login).performClick()
            // The padded email is expected to be trimmed, since the stored email checked below has
            // no spaces.
            submit(" me@mail.ru ", "secret")
            waitFor { activity.findViewById<TextView>(R.id.account).text == "Аккаунт: me@mail.ru" }
            assertEquals("me@mail.ru", Prefs(app).email)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logout).visibility)
        }
    }

    /**
     * With totp set, the stub answers a login without a code with 428, and the app is expected to
     * open a new dialog for the code; a different latest dialog marks that.
     */
    @Test fun asksForOneTimeCodeWhenServerWantsIt() = StorageStub("me@mail.ru", "secret", totp = "123456").use {
        launch().findViewById<View>(R.id.login).performClick()
        var dialog = submit("me@mail.ru", "secret")
        waitFor { ShadowDialog.getLatestDialog() !== dialog }
        // A blank code is not sent, so the server asks again.
        dialog = submit(" ")
        waitFor { ShadowDialog.getLatestDialog() !== dialog }
        assertNull(Prefs(app).token)
        submit("123456")
        // Only the matching code makes the stub issue a token, which lands in Prefs from another
        // thread.
        waitFor { Prefs(app).token != null }
    }

    @Test fun errorWithoutJsonDetailFallsBackToStatus() = StorageStub("me@mail.ru", "secret").use {
        val token = Api(null).login("me@mail.ru", "secret", null, "test").getString("token")
        // The stub has no route for this path, so it answers 404 with no body, leaving the app
        // only the status to build a message from.
        val error = runCatching { Api(token).call("GET", "/nothing") }.exceptionOrNull() as ApiError
        assertEquals(404, error.status)
        assertEquals("Ошибка 404", error.message)
    }
}
