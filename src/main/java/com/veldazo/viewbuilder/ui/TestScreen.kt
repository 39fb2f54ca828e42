/*
 * A serializable singleton with no members; like Login, its type alone identifies it.
 */
package com.veldazo.viewbuilder.ui

import kotlinx.serialization.Serializable

@Serializable
object TestScreen
