package com.veldazo.viewbuilder.ui.alarms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

// Dialog that ignores dismiss requests, so the loader stays until it leaves the composition.
@Composable
fun FullScreenLoader(bgColor: Color = Color.Black.copy(alpha = 0.1f)) {
    Dialog(onDismissRequest = {}) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.height(64.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Filling the 64 dp row's height with a 1:1 ratio makes the spinner a 64 by 64 dp
                // square.
                CircularProgressIndicator(
                    modifier = Modifier
                        .fillMaxHeight(1f)
                        .aspectRatio(1f),
                )
            }
        }
    }
}

/**
 * Matches state names exactly and case-sensitively; any other string, including empty, gives
 * transparent, so unknown states draw no colour. Channels run 0 to 255 with alpha last, so Cleared
 * at 125 is fainter than the other two at 200.
 */
fun getAlarmColour(state: String): Color {
    return when (state) {
        "Cleared" ->    Color(37, 218, 173, 125)
        "Acked" ->      Color(255, 178, 43, 200)
        "Unacked" ->    Color(252, 75, 108, 200)
        else ->         Color.Transparent
    }
}
