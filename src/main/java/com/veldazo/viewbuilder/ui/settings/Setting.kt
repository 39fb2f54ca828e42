/*
 * A settings entry with an id, a title, and an optional icon or resource id, marked as
 * java.io.Serializable.
 */
package com.veldazo.viewbuilder.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

import java.io.Serializable

data class Setting(
    val id: Int,
    val title: String,
    val icon: ImageVector?,
    val resource: Int?
): Serializable
