/*
 * Drives the Query tab on a phone-sized screen: picking a data source, running BQL and seeing
 * either a table or the station's error, running and loading saved queries, and saving one. The
 * query box is the only text field on the tab, so tests find it by hasSetTextAction alone. Saving
 * is checked against the profile the stub returns rather than on screen.
 */
package com.veldazo.viewbuilder

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Query tab against North Plant's stand-in station. */
@Config(qualifiers = "w411dp-h891dp")
class QueryTest : AppTest() {
    /**
     * A saved query as the stub stores it, with station, slot and BQL parts split by |; its row
     * shows this whole text.
     */
    private val saved = "station:|slot:/Drivers|bql:select name as 'Name', out as 'Value' from control:NumericPoint"

    private fun openQuery() {
        logIn()
        click("Query")
    }

    private fun icon(description: String) = compose.onNodeWithContentDescription(description).performClick()

    @Test
    fun runOnAPickedSourceShowsTheTableOrTheError() {
        openQuery()
        click("Tap to select a data source")
        waitForText("North Plant")
        click("North Plant")
        // The as clause renames the column, so the table's header reads Point.
        compose.onNode(hasSetTextAction()).performTextReplacement("bql:select name as 'Point' from control:NumericPoint")
        icon("Run query")
        waitForText("Point")
        waitForText("SupplyTemp")
        compose.onNode(hasSetTextAction()).performTextReplacement("bql:select colour from control:NumericPoint")
        icon("Run query")
        // An unknown field shows the station's error instead of a table.
        waitForText("Unknown field 'colour'")
    }

    @Test
    fun aSavedQueryRunsFromItsRowAndPickingItLoadsIt() {
        openQuery()
        icon("Saved queries")
        waitForText(saved)
        // The row's own icon runs the query at once on its source, North Plant.
        icon("Saved Query")
        waitForText("SupplyTemp")
        waitForText("North Plant")
        // Emptied so the later check shows that picking the row filled the field.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        icon("Saved queries")
        click(saved)
        compose.onNode(hasSetTextAction()).assertTextContains(saved)
    }

    @Test
    fun saveAddsTheQueryToTheProfile() {
        openQuery()
        click("Tap to select a data source")
        waitForText("South Annex")
        click("South Annex")
        compose.onNode(hasSetTextAction()).performTextReplacement("bql:select name from control:BooleanPoint")
        icon("Save query")
        waitFor { ShadowToast.showedToast("Saved Query!") }
        // Logging in through the API again returns the profile with its saved queries.
        val profile = Stub.request("POST", "/api/grantverification", """{"username":"alex.morgan@example.com","password":"Harbour-Lights-42"}""")
        assertTrue(profile.contains("q7Hk2p") && profile.contains("bql:select name from control:BooleanPoint"))
    }
}
