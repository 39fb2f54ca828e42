/*
 * Builds dark and light Material 3 color schemes from the shared color constants and exposes
 * ViewBuilderTheme, a composable that wraps content in MaterialTheme with the app Typography.
 */
package com.veldazo.viewbuilder.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Dark scheme that sets explicit on-colors, background and surface values beyond primary,
 * secondary and tertiary.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Dark80,
    onPrimary = Color(0XFFC0C0C0),
    secondary = DarkGrey,
    onSecondary = Color(0XFF00FF00),
    tertiary = White,
    onTertiary = Color(0XFF00FF00),
    background = Color(0XFF1D1D1D),
    surface = Color(0XFF1F1F1F),
)

/**
 * Only three roles are set here, so every other role keeps the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun ViewBuilderTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Build.VERSION_CODES.S is API 31 (Android 12), so on API 31 with dynamicColor true this
        // branch wins over both static schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // Reached on older devices or with dynamicColor false.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
