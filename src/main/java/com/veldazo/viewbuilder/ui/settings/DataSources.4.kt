package com.veldazo.viewbuilder.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel

/**
 * Asks before deleting the selected data source. Confirm uses the access token from appViewModel.
 */
@Composable
fun DeleteConfirmation(dataSourcesModel: DataSourcesModel,
                       appViewModel: AppViewModel) {
    // Confirm passes the id read from dataSource at click time, so it deletes whichever data
    // source the model holds when the button is pressed. Tapping outside and Cancel both only
    // reset the open flag.
    AlertDialog(
        onDismissRequest = { dataSourcesModel.updateOpenAlertDialog(false) },
        confirmButton = {
            TextButton(modifier = Modifier.width(72.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F), contentColor = MaterialTheme.colorScheme.tertiary), onClick = {
                dataSourcesModel.deleteDataSource(appViewModel.accessToken, dataSourcesModel.dataSource.value.id)
            }) {
                Text(text = "Confirm")
            }
        },
        dismissButton = {
            TextButton(colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.tertiary), onClick = { dataSourcesModel.updateOpenAlertDialog(false) }) {
                Text(text = "Cancel")
            }
        },
        icon = {
            Icon(Icons.Outlined.Warning, contentDescription = "Warning")
        },
        title = { Text(text = "Warning") }
    )

}

@Composable
fun ScrollableWebview() {

    // Remembered so the scroll position survives recomposition of the sheet.
    val lazyListState = rememberLazyListState()

    val url = "https://www.nytimes.com"

    val sheetState = rememberModalBottomSheetState()

        ModalBottomSheet(
            onDismissRequest = {
                // called when the user tries to dismiss the Bottom Sheet by clicking outside
                // or pressing the back button; the sheet stays open.
            },
            modifier = Modifier.fillMaxWidth(),
            sheetState = sheetState,
            shape = RoundedCornerShape(0.dp)
        ) {

            // The fixed 400.dp height bounds the sheet content, so the LazyColumn scrolls inside
            // this box instead of growing to the sheet's full height.
            Box(
                modifier = Modifier
                    .background(Color.White)
                    .height(400.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White),
                    state = lazyListState,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    userScrollEnabled = true
                ) {
                    // A single item holds the web view. The LazyColumn exists only to make that
                    // one item scrollable.
                    item {
                        WebViewItem(url)
                    }
                }
            }
        }
}
