package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

// Body of POST connector/weather: the provider key, units and the place to report on.
@Serializable
data class GetWeatherPost(
    val apiKey: String,
    val units: String,
    val latitude: Double,
    val longitude: Double,
)
