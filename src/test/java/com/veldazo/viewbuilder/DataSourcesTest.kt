package com.veldazo.viewbuilder

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Settings → Data Sources, each job on the seeded account (North Plant, South Annex, Roof Sensors). */
@Config(qualifiers = "w411dp-h891dp")
class DataSourcesTest : AppTest() {
    private fun openDataSources() {
        logIn()
        click("Settings")
        click("Data Sources")
        waitForText("North Plant")
    }

    private fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun listShowsTheNiagaraSources() {
        openDataSources()
        waitForText("South Annex")
        compose.onNodeWithText("Roof Sensors").assertDoesNotExist()
    }

    @Test
    fun addSavesANewSourceAndShowsTheServersReasonForAnEmptyName() {
        openDataSources()
        compose.onNodeWithContentDescription("Add").performClick()
        click("Save")
        waitForText("A data source name is required")
        click("Cancel")
        compose.onNodeWithContentDescription("Add").performClick()
        field("Name").performTextReplacement("East Wing")
        field("Destination").performTextReplacement("https://east-wing.example")
        click("Save")
        gone("Add New Data Source")
        waitForText("East Wing")
    }

    @Test
    fun editOpensTheFilledFormAndSavesIt() {
        openDataSources()
        click("North Plant")
        field("Destination").assertTextContains("https://north-plant.example")
        field("Password").performTextReplacement("wrong")
        click("Save")
        gone("Edit Data Source")
        compose.onAllNodesWithText("Test")[0].performClick()
        click("Start Test")
        waitForText("Login to station NorthPlant failed for user 'mobile': invalid username or password")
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
    fun helpOpensTheDownloadTopic() {
        openDataSources()
        compose.onNodeWithContentDescription("Help").performClick()
        assertEquals("https://m.host.example/help?topicId=downloadDataSourceSoftware", openedUri())
    }
}
