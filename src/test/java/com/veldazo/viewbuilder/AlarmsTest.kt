/*
 * UI tests for the alarms tab and the alarm settings page, run under Robolectric against stubbed
 * services. Each test first sets up the stub with POST requests to Stub.request, then logs in,
 * clicks through the Compose tree and polls with waitFor or waitForText. The replies from
 * Stub.request come back as strings and are checked with contains. Stub setup has to come before
 * the navigation that loads the stubbed data.
 */
package com.veldazo.viewbuilder

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.veldazo.viewbuilder.ui.HostNameProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The destination value used in the station stub requests of both classes.
 */
private const val NORTH = "https://north-plant.example"

// A phone-sized screen: the settings page doesn't fit Robolectric's default 320x470dp.
@Config(qualifiers = "w360dp-h740dp")
class AlarmSettingsTest : AppTest() {
    // The profile as the web API now holds it.
    private fun savedSettings() = Stub.request("POST", "/api/grantverification", """{"username":"alex.morgan@example.com","password":"Harbour-Lights-42"}""")

    /**
     * More than one node can carry the text "Alarms", so the first match is clicked.
     */
    private fun openNorthPlant() {
        logIn()
        click("Settings")
        compose.onAllNodesWithText("Alarms").onFirst().performClick()
        click("North Plant")
    }

    @Test
    fun switchingAClassOffSavesItToTheProfile() {
        openNorthPlant()
        // Matches the switch whose parent has the text "High Priority". Counting exactly one
        // on-node, and then one off-node, shows that the click flipped an enabled switch.
        val switch = isToggleable() and hasParent(hasText("High Priority"))
        waitFor { compose.onAllNodes(switch and isOn()).fetchSemanticsNodes().size == 1 }
        compose.onNode(switch).performClick()
        waitFor { compose.onAllNodes(switch and isOff()).fetchSemanticsNodes().size == 1 }
        // The escaped quotes in the expected text show that the saved profile holds the alarm
        // settings as a JSON string nested inside JSON.
        assertTrue(savedSettings().contains("""HighPriority\",\"enabled\":false"""))
        // A save that can't reach the web API says so instead of spinning on.
        HostNameProvider.webApiUrl = NO_SERVER
        // Clicks again once the web API address points to NO_SERVER. Any visible text containing
        // "ConnectException" passes the wait.
        compose.onNode(switch).performClick()
        waitForText("ConnectException", substring = true)
    }

    @Test
    fun wrongStationPasswordShowsTheErrorAndDeleteSavesTheRemoval() {
        // The password changes before the page opens, so the station login already fails while the
        // settings load.
        Stub.request("POST", "/stub/stationPassword", """{"destination":"$NORTH","username":"mobile","password":"changed"}""")
        openNorthPlant()
        waitForText("Login to station NorthPlant failed", substring = true)
        click("Delete")
        // Polls the saved profile until its alarms array is empty.
        waitFor { savedSettings().contains("""\"alarms\":[]""") }
        waitForText("Account")
    }
}

class AlarmsTest : AppTest() {
    /**
     * Raises a HighPriority alarm at NORTH for the given source. The reply lists which subscribers
     * were notified.
     */
    private fun raise(name: String) = Stub.request("POST", "/stub/raiseAlarm", """{"destination":"$NORTH","alarmClass":"HighPriority","sourceName":"$name"}""")

    private fun openAlarms() {
        logIn()
        click("Alarms")
        waitForText("Source: AHU1 Supply Temp")
    }

    /**
     * For example, enable("South Annex", "LifeSafety") gives {"dataSource":"South
     * Annex","alarmClasses":[{"name":"LifeSafety","slotPath":"slot:/Services/AlarmService/LifeSafety","enabled":true}]}.
     */
    private fun enable(source: String, vararg alarmClasses: String) = """{"dataSource":"$source","alarmClasses":[${alarmClasses.joinToString(",") { """{"name":"$it","slotPath":"slot:/Services/AlarmService/$it","enabled":true}""" }}]}"""

    @Test
    fun tabListsOpenAlarmsOfEachDataSource() {
        Stub.request("POST", "/stub/generalSettings", """{"email":"alex.morgan@example.com","generalSettings":{"alarms":[${enable("North Plant", "Maintenance", "HighPriority")},${enable("South Annex", "LifeSafety")}]}}""")
        openAlarms()
        // One query per source covers its enabled classes, newest first.
        compose.onAllNodesWithText("Source:", substring = true).onFirst().assert(hasText("Source: AHU1 Supply Temp"))
        // performScrollToNode throws while the target is absent, so runCatching turns each failed
        // try into a retry.
        waitFor { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Source: Fire Panel Zone 3")) }.isSuccess }
    }

    @Test
    fun tabListsOpenAlarmsRefreshesAndUnsubscribesOnLeaving() {
        openAlarms()
        // After the reset, raising an alarm notifies nobody. The swipe then has to bring the new
        // alarm in by a refresh.
        Stub.request("POST", "/stub/reset", "{}") // the station restarts and forgets the subscriptions
        assertTrue(raise("Pump 7").contains("\"notified\":[]"))
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitForText("Source: Pump 7")
        click("Home")
        waitFor { ShadowLog.getLogsForTag("removeServerSubscriptions").isNotEmpty() }
        // Once the tab is left and the subscriptions are removed, a new alarm again notifies
        // nobody.
        assertTrue(raise("Pump 8").contains("\"notified\":[]"))
    }

    @Test
    fun withoutAlarmSettingsTheTabSaysHowToEnableThem() {
        Stub.request("POST", "/stub/generalSettings", """{"email":"alex.morgan@example.com","generalSettings":{}}""")
        logIn()
        click("Alarms")
        waitForText("No alarm classes settings enabled", substring = true)
    }

    @Test
    fun tappingAnAlarmOpensItsDetails() {
        openAlarms()
        click("Source: AHU1 Supply Temp")
        waitForText("Alarm Details")
        waitForText("State: Unacked")
    }

    @Test
    fun acknowledgingAnAlarmShowsItAcked() {
        openAlarms()
        compose.onAllNodesWithContentDescription("Acknowledge Alarm").onFirst().performClick()
        // The clickable card merges its texts into one node, so the source text and the "Acked"
        // state match on a single node.
        waitFor { compose.onAllNodes(hasText("Source: AHU1 Supply Temp") and hasText("Acked")).fetchSemanticsNodes().isNotEmpty() }
        // The station refuses the stored password: the refusal shows.
        Stub.request("POST", "/stub/stationPassword", """{"destination":"$NORTH","username":"mobile","password":"changed"}""")
        compose.onAllNodesWithContentDescription("Acknowledge Alarm").onFirst().performClick()
        waitForText("Login to station NorthPlant failed", substring = true)
    }

    @Test
    fun afterTheActivityIsRecreatedTheTabStillLoads() {
        logIn()
        // Recreating the activity checks that the tab can still load data after the activity is
        // rebuilt.
        compose.activityRule.scenario.recreate()
        waitForText("Welcome\n", substring = true)
        click("Alarms")
        waitForText("Source: AHU1 Supply Temp")
    }

    @Test
    fun aNewAlarmAtTheStationComesFirstAndIsNotified() {
        openAlarms()
        raise("Pump 7")
        val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        // Each poll first lets the Compose test rule go idle, so the update has run before the
        // notifications are read.
        waitFor { compose.waitForIdle(); notifications.allNotifications.isNotEmpty() } // the update runs on the main looper
        compose.onAllNodesWithText("Source:", substring = true).onFirst().assert(hasText("Source: Pump 7"))
        // single() fails unless exactly one notification was posted.
        assertEquals("Unacked alarm: Pump 7", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }
}
