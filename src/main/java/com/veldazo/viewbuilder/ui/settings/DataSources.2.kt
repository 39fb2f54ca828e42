package com.veldazo.viewbuilder.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel
import com.veldazo.viewbuilder.model.dataSources.TestConnState
import kotlinx.coroutines.launch

/**
 * One row in the data-source list, plus a bottom sheet for testing that source's connection.
 * Tapping the row opens the shared edit sheet. The Test button opens the connection sheet for this
 * item only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataSourceListItem(ds: DataSource, 
                       dataSourcesModel: DataSourcesModel,
                       appViewModel: AppViewModel) {
    // Local to this list item, so each row controls its own connection sheet. Nothing outside this
    // composable opens or closes it.
    var showConnectionSheet by remember { mutableStateOf(false) }
    val scope                   = rememberCoroutineScope()
    val connectionSheetState    = rememberModalBottomSheetState()
    // testState and testResults come from the shared model, not from this item. Every row's sheet
    // reads the same values, which is why each entry point below resets the state to IDLE.
    val testState = dataSourcesModel.testState.collectAsState().value
    val testResults = dataSourcesModel.testResults.collectAsState().value
    Box(
        modifier = Modifier
            .padding(horizontal = 0.dp, vertical = 8.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart

    ) {
        Row(
            modifier = Modifier
                .clickable {
                    // Marks this source as the model's current data source before the edit sheet
                    // is shown, so the sheet opens on this row's values.
                    dataSourcesModel.updateDataSource(ds)
                    dataSourcesModel.updateShowNewDsSheet(true)
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            Column(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row (modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically){

                    Text(
                        text = ds.name,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(0.dp).fillMaxWidth(0.65f)
                    )
                    // Resetting to IDLE before opening means the sheet starts at "Start Test"
                    // rather than showing a spinner or result left over from an earlier test on
                    // any row.
                    Button(
                        onClick =
                        {
                            dataSourcesModel.updateTestState(TestConnState.IDLE)
                            showConnectionSheet = true
                        },
                        content = {
                            Text("Test")
                        }
                    )

                    // Inside a Row, fillMaxWidth(1f) takes only the width left after the name
                    // (65%) and the Test button, which pushes the arrow toward the end.
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "description", Modifier.fillMaxWidth(1f).padding(
                        start = 16.dp, bottom = 0.dp))
                }

            }
        }
    }

    if (showConnectionSheet) {

        // Dismissing by swipe or scrim clears three things: the sheet flag, the test state, and
        // the selected source (replaced with an empty DataSource()). The next open then starts
        // clean.
        ModalBottomSheet(
            onDismissRequest = {
                showConnectionSheet = false
                dataSourcesModel.updateTestState(TestConnState.IDLE)
                dataSourcesModel.updateDataSource(DataSource())
            },
            modifier = Modifier.fillMaxHeight(0.85f),
            sheetState = connectionSheetState,

            ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight(0.85f),
                contentAlignment = Alignment.TopEnd

            ) {
                Row(
                    modifier = Modifier
                        .fillMaxHeight(fraction = 1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(0.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 0.dp, vertical = 8.dp)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart

                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxHeight(fraction = 1.0f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Row (){
                                    // Back arrow: lets the hide animation run first, and only
                                    // drops the sheet from composition once hide() completes. This
                                    // keeps the slide-out visible.
                                    IconButton(
                                        onClick = {
                                            scope.launch {
                                                connectionSheetState.hide()
                                            }.invokeOnCompletion {
                                                // hide() can end without the sheet being hidden, for
                                                // example if it is interrupted. Removing the sheet
                                                // only when isVisible is false keeps the flag in
                                                // step with what is on screen.
                                                if (!connectionSheetState.isVisible) {
                                                    showConnectionSheet = false
                                                    dataSourcesModel.updateDataSource(DataSource())
                                                }
                                            }
                                        }
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.KeyboardArrowLeft,
                                            contentDescription = "Localized description"
                                        )
                                    }
                                    // The string template renders a null dataSourceType as the
                                    // text "null".
                                    Text("${ds.dataSourceType}", modifier = Modifier.padding(top = 14.dp),
                                        style = MaterialTheme.typography.bodyLarge)
                                }
                                Row (
                                ){
                                    // Label columns take 35% of the row width. The value column's
                                    // fillMaxWidth(1f) then fills the remaining 65%.
                                    Column (
                                        modifier = Modifier
                                            .padding(8.dp)
                                            .fillMaxWidth(fraction = 0.35f)
                                    ){
                                        Text("Destination:", style = MaterialTheme.typography.bodyLarge)
                                    }

                                    Column (
                                        modifier = Modifier
                                            .padding(8.dp)
                                            .fillMaxWidth(1f)
                                    )
                                    {
                                        Text("${ds.destination}", style = MaterialTheme.typography.bodyLarge)
                                    }
                                }
                                Row (
                                ){
                                    Column (
                                        modifier = Modifier
                                            .padding(8.dp)
                                            .fillMaxWidth(fraction = 0.35f)
                                    ){
                                        Text("Authentication:", style = MaterialTheme.typography.bodyLarge)
                                    }

                                    // Only the first character changes. For example, "basic"
                                    // becomes "Basic", and "OAuth" is left as is. titlecase()
                                    // rather than uppercase() matters for the few characters whose
                                    // title form differs. A null authenticationType stays null,
                                    // and the template on the Text below shows it as "null".
                                    val authenticationType = ds.authenticationType?.replaceFirstChar {
                                        when {
                                            it.isLowerCase() -> it.titlecase()
                                            else -> it.toString()
                                        }
                                    }
                                    Column (
                                        modifier = Modifier
                                            .padding(8.dp)
                                            .fillMaxWidth(1f)
                                    )
                                    {
                                        Text("${authenticationType}", style = MaterialTheme.typography.bodyLarge)
                                    }
                                }
                                //Testing Connection
                                if (testState == TestConnState.INPROGRESS) {
                                    // The four state blocks are separate ifs, but testState holds
                                    // one value at a time, so at most one renders. A value other
                                    // than INPROGRESS, IDLE, FAILED or OK shows no test controls.
                                    Row {
                                        Column(
                                            modifier = Modifier.padding(8.dp).fillMaxWidth(1f),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            CircularProgressIndicator(
                                                modifier = Modifier
                                                    .width(64.dp)
                                                    .padding(top = 24.dp, bottom = 24.dp),
                                                color = MaterialTheme.colorScheme.secondary,
                                                trackColor = MaterialTheme.colorScheme.surfaceVariant,
                                            )
                                            Text(
                                                "Test in progress..",
                                                modifier = Modifier.padding(top = 16.dp)
                                            )

                                            Spacer(modifier = Modifier.height(24.dp))
                                            // Only switches the displayed state back to IDLE so
                                            // "Start Test" reappears. The sheet stays open.
                                            ElevatedButton(
                                                modifier = Modifier.padding(8.dp),
                                                colors = ButtonDefaults.buttonColors(
                                                    contentColor = MaterialTheme.colorScheme.tertiary
                                                ),
                                                onClick = {
                                                    dataSourcesModel.updateTestState(TestConnState.IDLE)
                                                }
                                            ) { Text("Back") }
                                        }
                                    }
                                }
                                // Idle State
                                if (testState == TestConnState.IDLE) {

                                    Row {
                                        Column(
                                            modifier = Modifier.padding(8.dp).fillMaxWidth(1f),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            // INPROGRESS is set before testConnection is called,
                                            // so the spinner appears at once instead of waiting
                                            // for the model's first update. The access token is
                                            // read from appViewModel at click time.
                                            ElevatedButton(
                                                modifier = Modifier.padding(8.dp),
                                                colors = ButtonDefaults.buttonColors(
                                                    contentColor = MaterialTheme.colorScheme.tertiary
                                                ),
                                                onClick = {
                                                    dataSourcesModel.updateTestState(TestConnState.INPROGRESS)
                                                    dataSourcesModel.testConnection(
                                                        appViewModel.accessToken,
                                                        ds
                                                    )
                                                },
                                            )
                                            { Text("Start Test") }
                                        }
                                    }
                                }
                                // Failed
                                if (testState == TestConnState.FAILED) {

                                    Row {
                                        Column(
                                            modifier = Modifier
                                                .padding(top = 24.dp)
                                                .fillMaxWidth(1f),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            // testResults is printed through a string template, so
                                            // a null value appears as "null".
                                            Text(
                                                "$testResults",
                                                color = Color(0xFFCF6679)
                                            )
                                        }
                                    }
                                }
                                // Success
                                if (testState == TestConnState.OK) {

                                    Row {
                                        Column(
                                            modifier = Modifier.padding(top = 24.dp).fillMaxWidth(1f),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            Text("Connection Successful!",
                                                fontSize = 24.sp)
                                            // Closes the sheet by dropping it from composition
                                            // directly, with no hide() call, and resets the test
                                            // state to IDLE. The selected data source is left as
                                            // it is.
                                            LargeFloatingActionButton(
                                                modifier = Modifier
                                                    .padding(top = 24.dp)
                                                    .size(72.dp),
                                                onClick = {
                                                    showConnectionSheet = false
                                                    dataSourcesModel.updateTestState(TestConnState.IDLE)
                                                },
                                                shape = CircleShape,
                                                containerColor = Color(0xFF43A037)
                                            ) {
                                                Icon(
                                                    imageVector = Icons.Filled.Check,
                                                    contentDescription = "Localized description",
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Keeps 8dp between the content box and the bottom of the sheet's column.
                        Spacer(modifier = Modifier
                            .height(8.dp))

                    }

                }

            }


        }

    }

}
