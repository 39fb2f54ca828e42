/*
 * A serializable model holding a single non-null act string.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

@Serializable
data class ActModel(val act:String)
