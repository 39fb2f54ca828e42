/*
 * Serializable record that pairs an integer language id with a required string key.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class TranslationModel(
    val languageId: Int,
    val key: String,
)
