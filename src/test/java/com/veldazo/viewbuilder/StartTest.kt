package com.veldazo.viewbuilder

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartWithServerDownTest : AppTest() {
    override val serverUrl = "http://127.0.0.1:1"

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
