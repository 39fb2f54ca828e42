/*
 * Serializable holder of one optional id, which decodes as null when the field is omitted.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class WeatherModel(
    val id: String? = null,
)
