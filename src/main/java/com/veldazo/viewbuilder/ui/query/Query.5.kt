package com.veldazo.viewbuilder.ui.query

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.utils.Utils

// Shows a row value as text; each typed getter that succeeds overrides the previous result.
@Composable
fun Item(colName: String, row: JSONObject) {
    // Starts empty, so a missing or unreadable column renders as blank text. Every getter failure
    // below is swallowed.
    var s = ""
    try {
        s = row.getString(colName)
    }
    catch(e: Exception) {

    }

    try {
        val b = row.getBoolean(colName)
        s = b.toString()
    }
    catch(e: Exception) {

    }

    try {
        val i = row.getInt(colName)
        s = i.toString()
    }
    catch(e: Exception) {

    }

    try {
        val d = row.getDouble(colName)
        s = d.toString()
    }
    catch(e: Exception) {

    }
    // This getter runs last, so when getLong succeeds its text replaces whatever the earlier
    // getters produced.
    try {
        val l = row.getLong(colName)
        s = l.toString()
    }
    catch(e: Exception) {

    }
    Text(Utils.escapeFormatName(s), Modifier.padding(5.dp), color = Color.White)
}

@Composable
fun ColHeading(text: String) {

    Text(Utils.escapeFormatName(text), Modifier.padding(5.dp), color = Color.White)


}
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSheet(onDismiss: () -> Unit) {
    // With skipPartiallyExpanded, the sheet opens fully and has no half-height stop.
    var bottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    // Keyed on Unit, so expand() is requested once when BottomSheet enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        bottomSheetState.expand()
    }
    if (bottomSheetState.isVisible) {
        ModalBottomSheet(
            onDismissRequest = { onDismiss() },
            sheetState = bottomSheetState,
            dragHandle = {
                Box(
                    modifier = Modifier
                        .height(36.dp)
                        .padding(
                            top = 5.dp,
                            start = 50.dp,
                            end = 50.dp
                        ),
                ) {
                    // Custom drag handle: a 2 dp black bar inset 50 dp from each side of a 36 dp
                    // tall box.
                    Spacer(modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(Color.Black))
                }
            }
        ) {

        }
    }
}
