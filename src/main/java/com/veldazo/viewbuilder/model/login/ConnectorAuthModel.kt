/*
 * A serializable model with an optional message and access token; both default to null, so either
 * may be missing from the input.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class ConnectorAuthModel(
    val message: String?=null,
    val accessToken: String?=null,
    )
