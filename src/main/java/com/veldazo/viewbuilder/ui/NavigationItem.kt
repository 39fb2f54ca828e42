/*
 * A bottom bar entry; its title serves as both the label and the icon's content description.
 */
package com.veldazo.viewbuilder.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NavigationItem(
    val title: String,
    val icon: ImageVector
)
