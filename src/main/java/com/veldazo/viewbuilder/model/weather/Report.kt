/*
 * Holds one parsed weather snapshot. WeatherDataParserImpl fills a Report field by field from a
 * JSON reply, and WeatherViewModel publishes it. Numeric fields default to 0.0 and the others to
 * null, so a key missing from the reply leaves its default in place instead of failing.
 */
package com.veldazo.viewbuilder.model.weather

import java.util.Date

class Report {
    var base: String? = null
    /**
     * Times are set from Unix seconds times 1000; for example, 1700000000 becomes 1700000000000
     * ms.
     */
    var lastUpdated: Date? = null
    var sunrise: Date? = null
    var sunset: Date? = null
    var weathers = ArrayList<Weather>()
    var location: String? = null
    var weatherTemperature: Double = 0.0
    var weatherPressure: Double = 0.0
    var weatherHumidity: Double = 0.0
    var weatherTempMin : Double = 0.0
    var weatherTempMax: Double = 0.0
    var weatherVisibility: Double = 0.0
    var weatherWindSpeed: Double = 0.0
    var weatherWindDirection: Double = 0.0
    var country: String? = null

    /**
     * Compares sunset with the current clock on every read. Sunset must be set first, since the
     * non-null assertion throws when it is null.
     */
    val isSunDown: Boolean
        get() = sunset!!.before(Date())

    /**
     * Used by the parser, which then assigns each field separately.
     */
    constructor()
    //country, sunrise, sunset -> sys
    constructor(location: String?, weatherTemperature: Double, weatherPressure: Double, weatherHumidity: Double, weatherTempMin: Double, weatherTempMax: Double, weatherVisibility: Double, weatherWindSpeed: Double, weatherWindDirection: Double, country: String?) {
        this.location = location
        this.weatherTemperature = weatherTemperature
        this.weatherPressure = weatherPressure
        this.weatherHumidity = weatherHumidity
        this.weatherTempMin = weatherTempMin
        this.weatherTempMax = weatherTempMax
        this.weatherVisibility = weatherVisibility
        this.weatherWindSpeed = weatherWindSpeed
        this.weatherWindDirection = weatherWindDirection
        this.country = country
    }
}
