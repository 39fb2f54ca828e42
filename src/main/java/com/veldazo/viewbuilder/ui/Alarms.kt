/*
 * Declares a serializable singleton with no members; its type alone identifies it.
 */
package com.veldazo.viewbuilder.ui

import kotlinx.serialization.Serializable

@Serializable
object Alarms
