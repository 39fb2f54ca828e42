/*
 * Checks the main tabs after logging in: the bottom bar, the home screen's welcome, data sources
 * and sign-in link, the weather box and the account page with its limit dialog. openedUri drains
 * the activities the activity has started, in order, and returns the data of the last ACTION_VIEW
 * among them, so it throws when a tap opened no address.
 */
package com.veldazo.viewbuilder

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The address the last tap opened through the URI handler (an ACTION_VIEW intent). */
fun AppTest.openedUri(): String =
    generateSequence { shadowOf(compose.activity).nextStartedActivity }.last { it.action == Intent.ACTION_VIEW }.dataString!!

class MainTabsTest : AppTest() {
    @Test
    fun bottomBarSwitchesTabs() {
        logIn()
        click("Query")
        waitForText("Tap to select a data source")
        click("Alarms")
        // Two nodes mean the tab is open: the bottom bar item and one more on the Alarms screen.
        waitFor { compose.onAllNodesWithText("Alarms").fetchSemanticsNodes().size == 2 }
        click("Settings")
        waitForText("Account")
        click("Home")
        waitForText("Welcome\n", substring = true)
    }

    @Test
    fun homeWelcomesLoadsDataSourcesAndOpensTheSignInLink() {
        logIn()
        waitForText("Welcome\nAlex Morgan!")
        val dataSources = ViewModelProvider(compose.activity)[DataSourcesModel::class.java].dataSources
        // length() is the JSON array's count; all three sources on the account must have loaded.
        waitFor { dataSources.value?.length() == 3 }
        click("Sign in")
        // The link carries the language and a token of word characters.
        assertTrue(openedUri().matches(Regex("https://m\\.host\\.example/sign-in\\?lang=en-US&token=\\w+")))
    }

    @Test
    fun weatherBoxShowsPlaceIconTemperatureAndHumidity() {
        logIn()
        waitForText("London, GB")
        waitForText("2.23° C")
        waitForText("61.0%")
        compose.onNodeWithContentDescription("day").assertExists()
    }

    @Test
    fun accountShowsLimitsTheDataSourceLimitDialogAndVersion() {
        logIn()
        click("Settings")
        click("Account")
        waitForText("Engineer User Limit: 5")
        waitForText("Software Version: 1.0.8")
        // The second icon with this description opens the data source limit dialog; the index
        // follows the order on screen.
        compose.onAllNodesWithContentDescription("Localized description")[1].performClick()
        waitForText("Niagara N4/AX: 3")
        click("Close")
        waitFor { compose.onAllNodesWithText("Niagara N4/AX: 3").fetchSemanticsNodes().isEmpty() }
    }
}
