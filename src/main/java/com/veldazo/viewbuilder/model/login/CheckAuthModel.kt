/*
 * A serializable model with one nullable id; since there is no default, decoding requires the
 * field to be present.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class CheckAuthModel(val id: String?)
