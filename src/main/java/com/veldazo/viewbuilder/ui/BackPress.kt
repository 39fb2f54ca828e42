/*
 * A sealed serializable type with exactly two singleton cases, Idle and InitialTouch.
 */
package com.veldazo.viewbuilder.ui

import kotlinx.serialization.Serializable

@Serializable
sealed class BackPress(){
    object  Idle: BackPress()
    object InitialTouch: BackPress()
}
