/*
 * Pairs a short condition label with its longer description; a Report holds a list of them.
 */
package com.veldazo.viewbuilder.model.weather

class Weather {
    var weatherMain: String = ""
    var weatherDescription: String = ""

    constructor()
    constructor(weatherMain: String, weatherDescription: String) {
        this.weatherMain = weatherMain
        this.weatherDescription = weatherDescription
    }
}
