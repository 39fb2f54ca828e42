/*
 * Serializable pair of optional username and password strings; either is null when absent.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class GrantVerificationPost(
    val username: String? = null,
    val password: String? = null,
)
