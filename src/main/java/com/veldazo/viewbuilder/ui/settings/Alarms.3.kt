package com.veldazo.viewbuilder.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.GetDataState
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.dataSources.SaveState
import com.veldazo.viewbuilder.model.login.LoginViewModel

// Lays out the alarm settings page of a data source with its save, error and list states.
@Composable
fun AlarmSettingsScreen(
    ds: DataSource,
    alarmsModel: AlarmsModel,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel
) {
    BackHandler(false) {
        alarmsModel.updateShowSettings(false)
        alarmsModel.updateErrorMessage("")
        alarmsModel.clearAlarms()
    }
    // Get the alarms to populate the list
    val alarms = alarmsModel.alarmClasses
    // Each collected value recomposes the screen when it changes. The saving state and save
    // message belong to the login model, and the alarm state and error belong to the alarms model.
    val savingState by loginViewModel.savingRecordState.collectAsState()
    val saveResultsMessage by loginViewModel.saveMessage.collectAsState()
    val errorMessage by alarmsModel.errorMessage.collectAsState()
    val alarmState by alarmsModel.getState.collectAsState()
    val dataSource by alarmsModel.dataSource.collectAsState()
    // The telephone value is read here so the Delete action can pass it when saving general
    // settings.
    val tel by loginViewModel.telephone.collectAsState()

    // Check if we have any alarms if not get them
    if(alarms.isEmpty() && errorMessage.toString().isEmpty()){
        alarmsModel.getAlarmClasses(appViewModel.accessToken, ds)
    }

    // Head information about the data source this part is not scrollable
    Box(
        Modifier
            .fillMaxHeight(0.35f),
        contentAlignment = Alignment.TopEnd
    ) {
        Row(
            Modifier
                .fillMaxHeight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The header is limited to 0.35 of the available height by its outer Box. This column
            // fills that share and does not scroll.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Box that contains the data source details
                Box(
                    Modifier
                        .padding(vertical = 8.dp, horizontal = 0.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        Modifier.fillMaxHeight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Name of the data source
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ){
                            // The label column takes 0.35 of the row width, and the value column
                            // then fills what is left. On a 400dp row that gives 140dp and 260dp,
                            // each less 16dp of padding. Each Text then takes 0.8 of its column's
                            // inner width.
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.35f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    "Name:",
                                    Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // toString() means a null name shows as the text "null" rather
                                // than failing.
                                Text(
                                    ds.name.toString(),
                                    Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                        // Type of the data source
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ){
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.35f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    "Type:",
                                    Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // A null type shows as "null" for the same reason.
                                Text(
                                    ds.dataSourceType.toString(),
                                    Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                        // The destination of the data source when it is running
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ){
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.35f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    "Destination:",
                                    Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // A null destination shows as "null" for the same reason.
                                Text(
                                    ds.destination.toString(),
                                    Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // END of Head information about the data source

    // This section is scrollable there is a LazyColumn to list the alarms
    Box(
        Modifier
            .fillMaxHeight(1f)
            .padding(8.dp)
            .fillMaxWidth(1f),
        contentAlignment = Alignment.Center
    ) {
        // Each block below is a separate child of the same Box, so more than one can show at once,
        // stacked over each other. Later children draw on top. For example, while alarms load with
        // no save running, the list is composed over the spinner.
        if (savingState == SaveState.INPROGRESS || alarmState == GetDataState.INPROGRESS) {
            // While we are loading a progress indicator is shown and it is centered in the box
            CircularProgressIndicator(
                modifier = Modifier.width(64.dp),
                color = MaterialTheme.colorScheme.secondary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }
        // A failed save shows the message from the login model. The list stays hidden until
        // something sets the saving state back to NONE.
        if (savingState == SaveState.FAILED) {
            Row(
                Modifier
                    .height(52.dp)
                    .padding(start = 8.dp, end = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = saveResultsMessage.toString(),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFCF6679),
                    textAlign = TextAlign.Center
                )
            }
        }
        // If this is not empty then there is some error message to report
        if (errorMessage.toString().isNotEmpty()) {
            // The error panel shows whenever the model holds a non-empty message, whichever
            // request produced it.
            Column(
                Modifier
                    .padding(8.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The message area has a fixed height of 120dp, so the buttons below sit in the
                // same place whatever the message length.
                Row(
                    Modifier
                        .height(120.dp)
                        .padding(start = 8.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        Modifier
                            .padding(8.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Report any error to the user that might have occured
                        Text(
                            text = errorMessage.toString(),
                            Modifier.padding(top = 0.dp),
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // Cancel and Delete split one row. Each column fills the remaining width, and each
                // button takes half of its column.
                Row(
                    Modifier
                        .height(52.dp)
                        .padding(start = 8.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(
                        Modifier
                            .padding(8.dp, 8.dp, 8.dp, 8.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A button that clears the error message
                        Button(
                            onClick = {
                                alarmsModel.updateErrorMessage("")
                            },
                            modifier = Modifier
                                .fillMaxWidth(.5f)
                                .height(50.dp)
                        ) {
                            // Cancel only clears the error message. If the alarm list is still
                            // empty, the next recomposition meets the fetch condition again, so
                            // this also acts as a retry.
                            Text("Cancel", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                        }
                    }
                    // Delete uses the name from the model's dataSource state rather than the ds
                    // parameter. It drops that entry from the general settings and saves them with
                    // the current telephone value. Only then does it clear the error, return to
                    // "Settings", reset the saving state to NONE and clear the alarm classes.
                    Column(
                        Modifier
                            .padding(8.dp, 8.dp, 8.dp, 8.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A button that deletes the data source
                        Button(
                            onClick = {
                                // Remove the data source from the general settings
                                val name = dataSource.name
                                val newGenSettings = removeDsFromGeneralSettings(loginViewModel, name)
                                updateGeneralSettings(
                                    loginViewModel,
                                    newGenSettings,
                                    tel.toString(),
                                    appViewModel
                                )
                                // clear the error message that could have occurred
                                alarmsModel.updateErrorMessage("")
                                // Return to the settings screen
                                appViewModel.updateSettingsScreenLocation("Settings")
                                // Reset the saving state
                                loginViewModel.updateSavingState(SaveState.NONE)
                                alarmsModel.clearAlarmClasses()
                            },
                            modifier = Modifier
                                .fillMaxWidth(.5f)
                                .height(50.dp)
                        ) {
                            // The label takes the error colour because this action removes the
                            // whole data source, not just its alarms.
                            Text("Delete", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                                color = MaterialTheme.colorScheme.error,)
                        }
                    }
                }
            }
        }
        // This Column and the data in them is only displayed when there is nothing saving
        if (savingState == SaveState.NONE) {
            // The list is composed only while savingState is NONE. During INPROGRESS only the
            // spinner shows, and during FAILED only the failure message shows, so alarms cannot be
            // edited while a save is pending or has failed.
            LazyColumn {
                // One item is added per alarm with no key, so rows are matched by position when
                // the list changes.
                for (alarm in alarms){
                    try {
                        item {
                            alarmSettingsItem(alarm, alarmsModel, loginViewModel, appViewModel)
                        }
                    } catch (ex: Exception){
                        // Skip alarms whose item cannot be added
                    }
                }
            }
        }
    }
}
