/*
 * Checks helpers that need no screen: the weather parser, Utils' timestamp conversion, name
 * escaping and data source lookups, the country search, and the login model's username and
 * password checks. It runs under Robolectric but is not an AppTest, so no activity starts and no
 * server is used.
 */
package com.veldazo.viewbuilder

import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.login.getListOfCountries
import com.veldazo.viewbuilder.model.login.listOfCountries
import com.veldazo.viewbuilder.model.login.searchCountryList
import com.veldazo.viewbuilder.model.weather.WeatherDataParserImpl
import com.veldazo.viewbuilder.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun weatherReportIsMappedAndKeptUpToAParseError() {
        val report = WeatherDataParserImpl().mapWeatherData(
            """{"name":"London","weather":[{"main":"Rain","description":"light rain"}],"main":{"temp":11,"humidity":80.5},
               "dt":1700000000,"sys":{"country":"GB","sunset":1700003600}}"""
        )
        assertEquals("London", report.location)
        assertEquals("light rain", report.weathers[0].weatherDescription)
        assertEquals(11.0, report.weatherTemperature, 0.0)
        assertEquals(80.5, report.weatherHumidity, 0.0)
        // dt and sunset are Unix seconds and the report holds milliseconds, so 1700000000 becomes
        // 1700000000000.
        assertEquals(1700000000000L, report.lastUpdated!!.time)
        assertEquals(1700003600000L, report.sunset!!.time)
        assertEquals("GB", report.country)
        // temp is text here, so parsing stops there: name, read before it, is kept, while country
        // in sys, after it, stays null.
        val partial = WeatherDataParserImpl().mapWeatherData("""{"name":"Oslo","main":{"temp":"warm"},"sys":{"country":"NO"}}""")
        assertEquals("Oslo", partial.location)
        assertEquals(null, partial.country)
    }

    @Test
    fun utilsConvertEscapeAndLookUpDataSources() {
        assertEquals(1709633730123L, Utils.convertTimeStamp("2024-03-05T10:15:30.123+0000").time)
        // Text that is not a timestamp gives about the current time, within a minute.
        assertTrue(Math.abs(Utils.convertTimeStamp("yesterday").time - System.currentTimeMillis()) < 60_000)
        // Each $ with two hex digits stands for one character: $20 space, $2d hyphen, $2f slash,
        // $40 at sign, $2e dot.
        assertEquals("Filter DP-1/a@b.c", Utils.escapeFormatName("Filter\$20DP\$2d1\$2fa\$40b\$2ec"))
        val sources = JSONArray()
            .put(JSONObject().put("dataSourceName", "North").put("destination", "https://n.example").put("dataSourceId", 11))
            .put(JSONObject().put("dataSourceName", "South").put("destination", "https://s.example").put("dataSourceId", 12))
        assertEquals(12, Utils.getDataSourceDetailsByName(sources, "South").getInt("dataSourceId"))
        assertEquals(11, Utils.getDataSourceDetailsByDestination(sources, "https://n.example").getInt("dataSourceId"))
        // A name with no match returns an object without dataSourceId rather than null or an
        // exception.
        assertFalse(Utils.getDataSourceDetailsByName(sources, "East").has("dataSourceId"))
        val ds = Utils.createDsObjectfromJson(
            JSONObject("""{"dataSourceName":"North","dataSourceId":0,"destination":"","username":null,"password":"pw","authenticationType":"digest","dataSourceTypeId":1}""")
        )
        // A JSON null username becomes an empty string, while the empty destination and the id 0
        // are kept as given.
        assertEquals(listOf("North", 0, "", "", "pw", "digest", 1),
            listOf(ds.name, ds.id, ds.destination, ds.username, ds.password, ds.authenticationType, ds.dataSourceTypeId))
    }

    @Test
    fun countrySearchMatchesNamesIgnoringCase() {
        // Matches keep the list's order, and the case of the query does not matter.
        assertEquals(listOf("United Arab Emirates", "United Kingdom", "United States"), searchCountryList(listOfCountries, "uNiTeD").take(3))
        // An empty query returns the whole list.
        assertEquals(getListOfCountries().size, getListOfCountries().searchCountryList("").size)
        assertTrue(searchCountryList(listOfCountries, "zz").isEmpty())
    }

    @Test
    fun usernameAndPasswordRules() {
        val model = LoginViewModel()
        assertTrue(model.checkUsername("alex.morgan@example.com"))
        assertFalse(model.checkUsername("alex@"))
        // A plain name counts as a username, but one ending in @ with nothing after it does not.
        assertTrue(model.checkUsername("alex"))
        // Blank text is refused.
        assertFalse(model.checkUsername("   "))
        assertTrue(model.checkPassword("abc123"))
        // abc12, one character shorter than the accepted abc123, fails.
        assertFalse(model.checkPassword("abc12"))
    }
}
