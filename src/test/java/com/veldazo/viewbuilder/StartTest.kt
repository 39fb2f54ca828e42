/*
 * Checks the first screen against three servers: none listening, the stub, and a local HttpServer
 * that answers only checkAuth with an id. Each class overrides serverUrl, which AppTest's rule
 * applies to HostNameProvider before the activity starts.
 */
package com.veldazo.viewbuilder

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Test

class StartWithServerDownTest : AppTest() {
    /**
     * Port 1 refuses the connection, so the start check fails and the error screen with Retry
     * appears.
     */
    override val serverUrl = NO_SERVER

    @Test
    fun showsErrorImageMessageAndRetry() {
        waitForText("Connect", substring = true)
        compose.onNodeWithText("Retry").assertIsDisplayed()
    }
}

class StartTest : AppTest() {
    @Test
    fun checkAuthEndsTheSpinnerAndShowsTheEmailForm() {
        waitForText("What's your email?")
    }
}

/** A web API that answers checkAuth with a session id, which the app can't restore. */
class StartWithASessionTest : AppTest() {
    /**
     * Built when the test instance is created, before the rule reads serverUrl; port 0 takes a
     * free port.
     */
    override val serverUrl = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/api/checkAuth") { exchange ->
            val body = """{"id":"1001"}""".toByteArray()
            // The length is sent up front, so the body must be written in full.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
        "http://127.0.0.1:${address.port}"
    }

    @Test
    fun checkAuthEndsTheSpinnerAndShowsTheEmailForm() {
        waitForText("What's your email?")
    }
}
