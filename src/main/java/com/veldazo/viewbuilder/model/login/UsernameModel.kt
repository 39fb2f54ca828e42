/*
 * Holds one user's account record for kotlinx.serialization: identity and contact fields, role and
 * settings strings, and an integer limit for each connector type and user type.
 */
package com.veldazo.viewbuilder.model.login

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a decoded payload that lacks a key gets null, an empty string
 * or 0 instead of a missing-field error. telephone is nullable but defaults to an empty string, so
 * it is null only when the payload sends null.
 */
@Serializable
data class UsernameModel(
    val id: String? = null,
    val username: String? = null,
    val user: String = "",
    val telephone: String? = "",
    val message: String? = null,
    val generalSettings: String? = null,
    val customerId: Int? = null,
    val roles: String = "",
    val airThingsLimit: Int = 0,
    val httpResolverLimit: Int = 0,
    val ftpLimit: Int = 0,
    val niagaraN4AxLimit: Int = 0,
    val ssh2SftpLimit: Int = 0,
    val loraWanLimit: Int = 0,
    val loraWanGatewayLimit: Int = 0,
    val loraWanDeviceLimit: Int = 0,
    val loraWanRetainDataLimit: Int = 0,
    val mqttRetainDataLimit: Int = 0,
    val mqttLimit: Int = 0,
    val skySparkLimit: Int = 0,
    val msSqlLimit: Int = 0,
    val mySqlLimit: Int = 0,
    val adminUserLimit: Int = 0,
    val operatorUserLimit: Int = 0,
    val engineerUserLimit: Int = 0,
    val standardUserLimit: Int = 0,
    val retainMqttData: Int = 0,
    val secondaryAuthType: String = "",
    val profile: Int = 0,
    val languageId: Int = 0
)
