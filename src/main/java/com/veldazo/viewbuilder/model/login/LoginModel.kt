/*
 * Serializable pair of login credentials; either the username or the password may be null.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class LoginModel (
    val username : String?,
    val password : String?
)
