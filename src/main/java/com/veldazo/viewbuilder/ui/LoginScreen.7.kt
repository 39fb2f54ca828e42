package com.veldazo.viewbuilder.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Reading value during composition subscribes the caller, so each writeSearchValue call recomposes
 * it.
 */
private fun readSearchValue(searchValue: MutableState<String>): String {
    return searchValue.value
}

private fun writeSearchValue(searchValue: MutableState<String>, s: String) {
    searchValue.value = s
}

@Composable
fun ResultScreen(photos:String,modifier: Modifier = Modifier) {
    // The caller's modifier sizes the Box; the text is centered inside it.
    Box (contentAlignment = Alignment.Center,
        modifier = modifier){
        Text(photos)
    }
}


@Composable
fun TestScreen() {
    Box (contentAlignment = Alignment.Center
        ){
        Text("test")
    }
}
