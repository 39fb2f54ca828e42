/*
 * Serializable model whose fields are all optional; an absent customerId decodes as 0, not null.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class LoggedInModel(
    val user: String? = null,
    val id: String? = null,
    val message: String? = null,
    val customerId: Int? = 0,
)
