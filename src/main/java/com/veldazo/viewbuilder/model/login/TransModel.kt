/*
 * Serializable wrapper carrying a single language code.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class TransModel(
    val languageCode: String
    )
