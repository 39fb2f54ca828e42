/*
 * Turns a raw weather JSON string into a Report for callers.
 */
package com.veldazo.viewbuilder.model.weather

interface WeatherDataParser {
    fun mapWeatherData(json: String): Report
}
