/*
 * Maps a current-weather JSON object onto a Report, checking each key with has() before reading
 * it, so absent keys keep the Report defaults. It reads top-level fields and then the nested
 * "weather" array and the "main", "wind" and "sys" objects. Any exception stops parsing and is
 * logged. The partly filled Report is still returned, so callers cannot tell a failed parse from a
 * sparse reply.
 */
package com.veldazo.viewbuilder.model.weather

import android.util.Log
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.app.json.JSONObject
import java.util.Date

class WeatherDataParserImpl : WeatherDataParser {
    override fun mapWeatherData(json: String): Report {
        // Created before the try so that a failure still returns this object, with every field set
        // before the error.
        val weatherReport = Report()

        try {
            val currentWeather = JSONObject(json)

            if (currentWeather.has("name")) {
                weatherReport.location = currentWeather.getString("name")
            }

            if (currentWeather.has("base")) {
                weatherReport.base = currentWeather.getString("base")
            }

            if (currentWeather.has("weather")) {
                val weatherArray: JSONArray = currentWeather.getJSONArray("weather")
                val weatherEntries = weatherArray.length()
                // Each array element becomes one Weather, appended in array order; an empty array
                // leaves weathers empty.
                for (i in 0 until weatherEntries) {
                    val weatherJSON = weatherArray.getJSONObject(i)
                    val w = Weather()
                    // A missing key leaves the empty-string default, not null.
                    if (weatherJSON.has("main")) {
                        w.weatherMain = weatherJSON.getString("main")
                    }
                    if (weatherJSON.has("description")) {
                        w.weatherDescription = weatherJSON.getString("description")
                    }
                    weatherReport.weathers.add(w)
                }
            }

            // This top-level "main" is an object of readings, unlike the "main" text label inside
            // each weather entry.
            if (currentWeather.has("main")) {
                val mainJSON = currentWeather.getJSONObject("main")
                if (mainJSON.has("temp")) {
                    weatherReport.weatherTemperature = mainJSON.getDouble("temp")
                }
                if (mainJSON.has("pressure")) {
                    weatherReport.weatherPressure = mainJSON.getDouble("pressure")
                }
                if (mainJSON.has("humidity")) {
                    weatherReport.weatherHumidity = mainJSON.getDouble("humidity")
                }
                if (mainJSON.has("temp_min")) {
                    weatherReport.weatherTempMin = mainJSON.getDouble("temp_min")
                }
                if (mainJSON.has("temp_max")) {
                    weatherReport.weatherTempMax = mainJSON.getDouble("temp_max")
                }
            }


            // Visibility is read from the top level, not from inside "main".
            if (currentWeather.has("visibility")) {
                weatherReport.weatherVisibility = currentWeather.getDouble("visibility")
            }

            // Speed and direction are optional on their own; either one can be absent while the
            // other is set.
            if (currentWeather.has("wind")) {
                val windJSON = currentWeather.getJSONObject("wind")
                if (windJSON.has("speed")) {
                    weatherReport.weatherWindSpeed = windJSON.getDouble("speed")
                }

                if (windJSON.has("deg")) {
                    weatherReport.weatherWindDirection = windJSON.getDouble("deg")
                }
            }


            if (currentWeather.has("dt")) {
                // Read as an Int count of seconds. The conversion to Long before multiplying keeps
                // the product from overflowing: 1700000000 * 1000 is far past Int.MAX_VALUE.
                val dt = currentWeather.getInt("dt")
                val d = Date()
                d.time = dt.toLong() * 1000
                weatherReport.lastUpdated = d
            }


            // Country, sunrise and sunset all come from this nested object, and the times are
            // converted the same way as dt.
            if (currentWeather.has("sys")) {
                val sysJSON = currentWeather.getJSONObject("sys")

                if (sysJSON.has("country")) {
                    weatherReport.country = sysJSON.getString("country")
                }

                if (sysJSON.has("sunrise")) {
                    val sunrise = sysJSON.getInt("sunrise")
                    val d = Date()
                    d.time = sunrise.toLong() * 1000
                    weatherReport.sunrise = d
                }
                if (sysJSON.has("sunset")) {
                    val sunset = sysJSON.getInt("sunset")
                    val d = Date()
                    d.time = sunset.toLong() * 1000
                    weatherReport.sunset = d
                }
            }
        } catch (e: Exception) {
            Log.d("WeatherDataParserImpl", e.message!!)
        }

        return weatherReport
    }
}
