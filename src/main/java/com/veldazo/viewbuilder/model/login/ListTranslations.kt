/*
 * Serializable wrapper around a required translations list; decoding fails when that field is
 * missing.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class ListTranslations(val translations: List<TranslationModel>)
