package com.veldazo.viewbuilder

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.veldazo.viewbuilder.ui.HostNameProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** An address where nothing listens: a server that is down. */
const val NO_SERVER = "http://127.0.0.1:1"

/** The stand-in server of stubs/, started once per test JVM on a free port of 127.0.0.1. */
object Stub {
    val url: String by lazy { start() }

    private fun start(): String {
        val dir = File("stubs")
        if (!File(dir, "node_modules").isDirectory) {
            val log = File("target/npm-ci.log")
            check(ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).redirectErrorStream(true).redirectOutput(log).start().waitFor() == 0) { "npm ci failed in stubs/, see $log" }
        }
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("node", "server.js", "--port", "$port").directory(dir).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        while (true) {
            val line = output.readLine() ?: error("the stub ended before it listened")
            if (line.contains("listening")) break
        }
        Thread { output.forEachLine { println("[stub] $it") } }.apply { isDaemon = true }.start()
        return "http://127.0.0.1:$port"
    }

    fun request(method: String, path: String, body: String? = null): String {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
    }
}

/**
 * Starts MainActivity against the stub (state reset for each test), as the app joins it:
 * MainActivity → App → the screens → the view models → HTTP to the stub.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    open val serverUrl: String get() = Stub.url

    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ShadowLog.stream = System.out
            if (serverUrl == Stub.url) Stub.request("POST", "/stub/reset", "{}")
            HostNameProvider.webApiUrl = serverUrl
            HostNameProvider.connectorApiUrl = serverUrl
        }
    }).around(compose)

    /**
     * Robolectric keeps Compose's global snapshot manager from the first test of the JVM, bound to
     * that test's main thread dispatcher, so state written off the main thread is announced here.
     */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        compose.waitUntil(timeoutMs) { Snapshot.sendApplyNotifications(); condition() }
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
        waitFor(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Email step, then the password form, then the main tabs. */
    fun logIn(email: String = "alex.morgan@example.com", password: String = "Harbour-Lights-42") {
        waitForText("What's your email?")
        compose.onNode(hasSetTextAction()).performTextReplacement(email)
        compose.onNodeWithContentDescription("next").performClick()
        waitForText("Log in")
        field("Password").performTextReplacement(password)
        click("Log in")
        waitForText("Welcome\n", substring = true)
    }
}

