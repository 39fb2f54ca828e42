/*
 * Drives the Data Sources screen under Settings through the real activity and the stub, with most
 * tests reaching the list through openDataSources after logging in. Failures are produced by
 * pointing HostNameProvider's web or connector URL at NO_SERVER partway through a test, so the
 * next request fails and the screen shows the ConnectException text. The fixed qualifiers give
 * every test the same phone-sized screen, so rows and buttons sit where the lookups expect them.
 */
package com.veldazo.viewbuilder

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import com.veldazo.viewbuilder.ui.HostNameProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** Settings → Data Sources, each task on the seeded account (North Plant, South Annex, Roof Sensors). */
@Config(qualifiers = "w411dp-h891dp")
class DataSourcesTest : AppTest() {
    /**
     * Waits for North Plant, the first seeded source, so callers start on a loaded list rather
     * than on a spinner.
     */
    private fun openDataSources() {
        logIn()
        click("Settings")
        click("Data Sources")
        waitForText("North Plant")
    }

    /**
     * Waits until no node carries the text; used to see a dialog close or a deleted row disappear.
     */
    private fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun listShowsTheNiagaraSources() {
        openDataSources()
        waitForText("South Annex")
        // The account holds three sources, but Roof Sensors is not listed, so the screen shows
        // only two of them.
        compose.onNodeWithText("Roof Sensors").assertDoesNotExist()
    }

    @Test
    fun addSavesANewSourceAndShowsTheServersReasonForAnEmptyName() {
        openDataSources()
        compose.onNodeWithContentDescription("Add").performClick()
        // Saving the empty form shows the message that comes back from the server.
        click("Save")
        waitForText("A data source name is required")
        click("Cancel")
        compose.onNodeWithContentDescription("Add").performClick()
        field("Name").performTextReplacement("East Wing")
        field("Destination").performTextReplacement("https://east-wing.example")
        click("Save")
        gone("Add New Data Source")
        waitForText("East Wing")
        // A save that can't reach the web API shows why.
        compose.onNodeWithContentDescription("Add").performClick()
        field("Name").performTextReplacement("West Wing")
        // Switched after the form is filled and just before Save, so only the save request goes to
        // the closed port.
        HostNameProvider.webApiUrl = NO_SERVER
        click("Save")
        waitForText("ConnectException", substring = true)
    }

    @Test
    fun aListThatFailsToLoadShowsWhy() {
        HostNameProvider.connectorApiUrl = NO_SERVER // no token, so nothing loads the list
        logIn()
        // The web API is cut only after login, so logging in still works and only the screen's own
        // list request fails.
        HostNameProvider.webApiUrl = NO_SERVER
        click("Settings")
        click("Data Sources")
        waitForText("ConnectException", substring = true)
    }

    @Test
    fun editOpensTheFilledFormAndSavesIt() {
        openDataSources()
        click("North Plant")
        field("Destination").assertTextContains("https://north-plant.example")
        // The form keeps what was typed when the server refuses it.
        field("Name").performTextReplacement("South Annex")
        click("Save")
        waitForText("A data source named South Annex already exists")
        // Both texts must be on one node, which shows the Name field still holds the refused name
        // after the error.
        compose.onNode(hasText("Name") and hasText("South Annex")).assertExists()
        click("Cancel")
        click("North Plant")
        // The wrong station password saves without complaint; it shows up only when the connection
        // test logs in to the station.
        field("Password").performTextReplacement("wrong")
        click("Save")
        gone("Edit Data Source")
        // The first Test button belongs to North Plant, the row just edited, as the station name
        // in the error confirms.
        compose.onAllNodesWithText("Test")[0].performClick()
        click("Start Test")
        waitForText("Login to station NorthPlant failed for user 'mobile': invalid username or password")
    }

    @Test
    fun leavingTheAppReleasesTheModelsClient() {
        logIn()
        // Taken from the activity's ViewModelStore, so destroying the activity clears this model,
        // after which its client must no longer be active.
        val model = ViewModelProvider(compose.activity)[DataSourcesModel::class.java]
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(model.client.isActive)
    }

    @Test
    fun deleteAsksForConfirmation() {
        openDataSources()
        click("South Annex")
        compose.onNodeWithContentDescription("Delete").performClick()
        click("Confirm")
        gone("South Annex")
    }

    @Test
    fun testConnectionReachesTheStation() {
        openDataSources()
        compose.onAllNodesWithText("Test")[0].performClick()
        waitForText("Niagara N4/AX")
        click("Start Test")
        waitForText("Connection Successful!")
    }

    @Test
    fun testConnectionThatCantReachTheConnectorSaysWhy() {
        openDataSources()
        // Only the connector URL is cut, after the list has loaded from the web API, so just the
        // test request fails.
        HostNameProvider.connectorApiUrl = NO_SERVER
        compose.onAllNodesWithText("Test")[0].performClick()
        click("Start Test")
        waitForText("ConnectException", substring = true)
    }

    @Test
    fun helpOpensTheDownloadTopic() {
        openDataSources()
        compose.onNodeWithContentDescription("Help").performClick()
        assertEquals("https://m.host.example/help?topicId=downloadDataSourceSoftware", openedUri())
    }
}
