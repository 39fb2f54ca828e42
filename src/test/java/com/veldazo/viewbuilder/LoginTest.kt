/*
 * Walks each login path against the stub: the email check with its locked, registration and
 * failure outcomes, password login, verification codes, the phone step, password reset, back
 * navigation and logging out again. Codes the stub would send by mail are read back from its
 * outbox over HTTP, so tests type the real value. Some tests drive time by hand, stepping the main
 * looper and Compose's clock, because under Robolectric neither moves unless the test moves it.
 */
package com.veldazo.viewbuilder

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.ui.HostNameProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The login steps from MainActivity against the stub. */
class LoginTest : AppTest() {
    /**
     * Waits for the email step before typing, so it also works right after a return to that step.
     */
    private fun email(address: String) {
        waitForText("What's your email?")
        compose.onNode(hasSetTextAction()).performTextReplacement(address)
        compose.onNodeWithContentDescription("next").performClick()
    }

    /**
     * Takes the last code sent to that address, so the newest wins when several were sent; last()
     * throws when the outbox holds none.
     */
    private fun code(to: String) = Regex("\"code\":\"(\\w+)\"").findAll(Stub.request("GET", "/stub/outbox?to=$to")).last().groupValues[1]

    /**
     * Puts the i-th character into the i-th text field, so the screen must show at least as many
     * fields as the code has characters.
     */
    private fun typeCode(code: String) = code.forEachIndexed { i, c -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement("$c") }

    /**
     * Runs on the activity's thread so the dispatcher walks back one step, as the system back key
     * would.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Robolectric's clock moves only when a test moves it, and it draws no window. At a phone size the
     * country dialog's window ends a layout with a measure that Compose leaves to the window's draw;
     * waiting for idle answers it with one more layout, which leaves it again. So this runs
     * the frames that lay the windows out, then makes the measure that a device's draw starts with.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOutAndDraw() {
        // Depth-first over a view tree, stopping at the first ViewRootForTest on each branch
        // without looking inside it.
        fun composeRoots(view: View): List<ViewRootForTest> = (view as? ViewRootForTest)?.let { listOf(it) }
            ?: (view as? ViewGroup)?.children?.flatMap { composeRoots(it) }?.toList().orEmpty()
        // Thirty 16 ms steps move the looper 480 ms, with one Compose frame stepped after each.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            compose.mainClock.advanceTimeByFrame()
        }
        // Every window, not only the activity's, because the country dialog has its own window.
        WindowManagerGlobal.getInstance().windowViews.flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
    }

    @Test
    fun emailStep() {
        waitForText("What's your email?")
        compose.onNode(hasSetTextAction()).performTextReplacement("alex.morgan")
        // This partial address keeps next disabled, so nothing is sent for it.
        compose.onNodeWithContentDescription("next").assertIsNotEnabled()
        email("lee.dunn@example.com")
        waitForText("This account is locked. Please contact your administrator.")
        email("sam.okafor@example.com")
        waitForText("New registration link sent to sam.okafor@example.com")
        // The line break is part of the link's text, so the match must include it.
        click("Click here \nto return to home")
        // Substring match, so any node still showing the registration message keeps the wait
        // going.
        compose.waitUntil { compose.onAllNodesWithText("New registration", true).fetchSemanticsNodes().isEmpty() }
        // A failed check, then Retry: the email form takes the next address again.
        HostNameProvider.webApiUrl = NO_SERVER
        email("alex.morgan@example.com")
        waitForText("Retry")
        // Restored before Retry so the retried check reaches the stub.
        HostNameProvider.webApiUrl = Stub.url
        click("Retry")
        waitForText("What's your email?")
        compose.onNodeWithContentDescription("next").assertIsEnabled()
    }

    @Test
    fun passwordLogin() {
        email("alex.morgan@example.com")
        waitForText("Forget Password ?")
        field("Password").performTextReplacement("wrong-password")
        click("Log in")
        waitForText("Incorrect email address or password")
        // The password is hidden until the eye icon is tapped, so its text has no node yet.
        compose.onNodeWithText("wrong-password").assertDoesNotExist()
        compose.onNodeWithContentDescription("Show password").performClick()
        waitForText("wrong-password")
        // Back returns to the email step, where logIn starts again with the right password.
        back()
        logIn()
        waitForText("Welcome\nAlex Morgan!")
        waitForText("London", substring = true)
        val prefs = compose.activity.getSharedPreferences("UserPreferences", 0)
        // After a successful login the password is kept under the key password in the
        // UserPreferences file.
        assertEquals("Harbour-Lights-42", prefs.getString("password", ""))
    }

    @Test
    fun theLoginsServicesStartOnce() {
        email("alex.morgan@example.com")
        waitForText("Log in")
        field("Password").performTextReplacement("Harbour-Lights-42")
        // Frames are stepped by hand, so the login screen is still on its way out (and recomposes)
        // when the connector answers.
        compose.mainClock.autoAdvance = false
        click("Log in")
        val app = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        // Up to 40 frames; while the connector login is pending each round also sleeps 50 ms, and
        // pending snapshot writes are announced before each frame is stepped.
        repeat(40) {
            if (!app.isConnectorLoggedIn) Thread.sleep(50)
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeByFrame()
        }
        compose.mainClock.autoAdvance = true
        waitForText("London", substring = true)
        Thread.sleep(300) // any other weather request has answered by now
        // Exactly one non-empty log under this tag means the weather was fetched once despite the
        // extra recompositions.
        assertEquals(1, ShadowLog.getLogsForTag("connector weather").count { it.msg.isNotEmpty() })
    }

    @Test
    fun verifyCode() {
        email("priya.shah@example.com")
        waitForText("Enter your verification code")
        // Uses 000000 unless that is the real code, then 111111, so the typed code never matches.
        typeCode("000000".takeIf { it != code("priya.shah@example.com") } ?: "111111")
        click(">")
        waitForText("The verification code is not correct")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun phoneStep() {
        email("jamie.ellis@example.com")
        waitForText("Enter your verification code")
        typeCode(code("jamie.ellis@example.com"))
        click(">")
        waitForText("What's your phone number?")
        // A press of 50 ms event time on the +44 prefix opens the country picker dialog.
        compose.onNodeWithText("+44").performTouchInput { down(center); advanceEventTime(50); up() }
        // Without these steps the new dialog window's list is not laid out and no country appears.
        layOutAndDraw()
        waitForText("Afghanistan")
        // The last text field is the dialog's search box, which comes after the phone form's
        // fields.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("irel")
        layOutAndDraw()
        waitForText("Ireland")
        click("Ireland")
        // Picking Ireland puts its dialling code into the prefix field.
        compose.onNode(hasSetTextAction() and hasText("+353")).assertExists()
        // With the dialog closed, index 1 is the number field after the prefix.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("871234567")
        compose.onNode(hasSetTextAction() and hasText("871234567")).assertExists()
    }

    @Test
    fun resetPassword() {
        email("alex.morgan@example.com")
        waitForText("Forget Password ?")
        click("Forget Password ?")
        waitForText("Password reset request...")
        compose.onNodeWithContentDescription("next").performClick()
        waitForText("Enter the temporary password...")
        // The temporary password is read from the stub's outbox, like a verification code.
        compose.onNode(hasSetTextAction()).performTextReplacement(code("alex.morgan@example.com"))
        compose.onNodeWithContentDescription("next").performClick()
        waitForText("Log in")
        field("Password").performTextReplacement("Brand-New-Pass-1")
        click("Log in")
        // The new password typed on the login form completes the reset, and the app then signs in.
        waitForText("Password has been reset!")
        waitForText("Welcome\nAlex Morgan!")
    }

    @Test
    fun backPressWalksTheStepsBack() {
        email("alex.morgan@example.com")
        waitForText("Forget Password ?")
        click("Forget Password ?")
        compose.onNodeWithContentDescription("next").performClick()
        waitForText("Enter the temporary password...")
        // Each back press undoes one step: temporary password, reset request, password form, then
        // the email step.
        back()
        waitForText("Password reset request...")
        back()
        waitForText("Forget Password ?")
        back()
        waitForText("What's your email?")
    }

    @Test
    fun logOutAndLogInAgain() {
        logIn()
        waitForText("Welcome\nAlex Morgan!")
        click("Settings")
        click("Log out \nalex.morgan@example.com")
        logIn()
        waitForText("Welcome\nAlex Morgan!")
        // After logging out and in again, the connector login must be done once more, as
        // AppViewModel reports.
        compose.waitUntil(15_000) { ViewModelProvider(compose.activity)[AppViewModel::class.java].isConnectorLoggedIn }
        // At least two weather logs in total, one per login, show the fetch runs again after
        // logging out.
        waitFor { ShadowLog.getLogsForTag("connector weather").count { it.msg.isNotEmpty() } >= 2 } // the weather again
    }
}
