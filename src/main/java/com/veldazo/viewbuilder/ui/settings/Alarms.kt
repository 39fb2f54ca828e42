package com.veldazo.viewbuilder.ui.settings

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel
import com.veldazo.viewbuilder.model.dataSources.SaveState
import com.veldazo.viewbuilder.model.login.LoginViewModel

@Composable
fun AlarmSettingsItem(dataSource: DataSource, dataSourcesModel: DataSourcesModel, alarmsModel: AlarmsModel) {
    // Holds this item's id as text while its alarm is enabled and "" otherwise. The checkbox is
    // checked only when the value equals this item's id.
    var alarmEnabled by remember { mutableStateOf("")}
    //Get the back-press dispatcher owner
    val backHandler = LocalOnBackPressedDispatcherOwner.current

    //Observe error message changes
    alarmsModel.errorMessage.collectAsState()

    Box(modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = {
            backHandler?.let {
                // Runs only when a back-press dispatcher owner is present. The type id, pressed
                // flag and data source are set before details are shown.
                dataSourcesModel.updateDataSourceTypeId(dataSource.dataSourceTypeId)
                alarmsModel.updateButtonPressed(true)
                alarmsModel.updateDataSource(dataSource)
                dataSourcesModel.updateShowDetails(true)
            }
        }),
        contentAlignment = Alignment.CenterEnd) {
        Row {
            Text(text = dataSource.name, style = MaterialTheme.typography.bodyLarge)
            IconButton(onClick = { alarmsModel.updateShowSettings(false) }, enabled = false) {
                Text("", style = MaterialTheme.typography.headlineLarge)
            }
        }
        Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = alarmEnabled == dataSource.id.toString(),
                onCheckedChange = {
                    if (it) {
                        alarmEnabled = dataSource.id.toString()
                        alarmsModel.addAlarmToClass(dataSource.id)
                        // When adding an alarm, the save hint is posted only if the model's error
                        // message is not "unchanged". Removing an alarm always posts it.
                        if (alarmsModel.errorMessage.value != "unchanged") {
                            alarmsModel.updateNotificationMessage("Data source with ID " + dataSource.id + " has to be added, removed or changed to save settings!")
                        }
                    } else {
                        alarmsModel.removeAlarmFromClass(dataSource.id)
                        alarmsModel.updateNotificationMessage("Data source with ID " + dataSource.id + " has to be added, removed or changed to save settings!")
                        // Reset after the model call, so the checkbox unticks once the alarm class
                        // is removed.
                        alarmEnabled = ""
                    }
                })
        }
    }
    Divider()
}

@Composable
fun AlarmSettings(modifier: Modifier = Modifier, navController: NavController, loginViewModel: LoginViewModel,
                  appViewModel: AppViewModel, dataSourcesModel: DataSourcesModel, alarmsModel: AlarmsModel) {
    //Get datasources from model
    if (dataSourcesModel.dataSources.collectAsState().value == null) { //Its null, so fetch data from API
        // Runs on every composition while the list is still null, not just the first one.
        dataSourcesModel.getDataSources(appViewModel.accessToken)
    }
    val dataSources = dataSourcesModel.dataSources.collectAsState().value
    val details = alarmsModel.showSettings.collectAsState()

    val dataSource = alarmsModel.dataSource.collectAsState()

    //Synchronize device back button with TopAppBar back button
    BackHandler {
        appViewModel.updateSettingsScreenLocation("Settings")
        dataSourcesModel.updateShowDetails(false)
        loginViewModel.updateSavingState(SaveState.NONE)
        alarmsModel.clearAlarmClasses()
    }

    Box(modifier = Modifier
        .fillMaxHeight(0.06f)
        .padding(top = 8.dp),
        contentAlignment = Alignment.CenterEnd) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The top bar back button also clears the error message and hides alarm settings
            // before deleting all alarm classes.
            IconButton(onClick = {
                    appViewModel.updateSettingsScreenLocation("Settings")
                    alarmsModel.updateShowSettings(false)
                    loginViewModel.updateSavingState(SaveState.NONE)
                    alarmsModel.updateErrorMessage("")
                    //Delete all alarm classes
                    alarmsModel.clearAlarmClasses()
            }) {
                Text("", style = MaterialTheme.typography.headlineSmall)
            }
            //Show title
            Text(text = appViewModel.settingsScreenLocation, style = MaterialTheme.typography.headlineSmall)
        }
    }

    //Some description
    Box(modifier = Modifier
        .fillMaxHeight(0.15f)
        .padding(8.dp),
        contentAlignment = Alignment.CenterEnd) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text("Here you can enable alarm notifications for your data sources:", style = MaterialTheme.typography.bodyLarge)
        }
    }

    //Show alarm settings screen for the selected data source
    if(details.value == true) {
        AlarmSettingsScreen(dataSource.value, alarmsModel, appViewModel, loginViewModel)
    }

    if (details.value == false) {
        Box(modifier = Modifier
            .fillMaxHeight(0.9f), contentAlignment = Alignment.TopEnd) {
            LazyColumn {
                dataSources?.let {
                    for (i in 0 until it.length()) {
                        val js = it.getJSONObject(i)
                        val newDataSource = DataSource()
                        // If "dataSourceTypeId" is missing or not an integer, getInt throws. This
                        // catch then skips the entry silently.
                        try {
                            //Only add data sources of type 1
                            if (js.getInt("dataSourceTypeId") == 1) {
                                // Any field that fails to parse drops the whole entry, so no
                                // partial row is added. Empty strings and non-positive ids keep
                                // the DataSource defaults.
                                try {
                                    if(js.has("dataSourceName")) {
                                        if(js.getString("dataSourceName").isNotEmpty()) {
                                            newDataSource.name = js.getString("dataSourceName")
                                        }
                                    }
                                    if(js.has("dataSourceId")) {
                                        if(js.getInt("dataSourceId") > 0) {
                                            newDataSource.id = js.getInt("dataSourceId")
                                        }
                                    }
                                    if(js.has("destination")) {
                                        if(js.getString("destination").isNotEmpty()) {
                                            newDataSource.destination = js.getString("destination")
                                        }
                                    }
                                    if(js.has("username")) {
                                        if(js.get("username") != null) {
                                            if(js.getString("username").isNotEmpty()) {
                                                newDataSource.username = js.getString("username")
                                            }
                                        }
                                    }
                                    if(js.has("password")) {
                                        if(js.get("password") != null) {
                                            if(js.getString("password").isNotEmpty()) {
                                                newDataSource.password = js.getString("password")
                                            }
                                        }
                                    }
                                    if(js.has("authenticationType")) {
                                        if(js.getString("authenticationType").isNotEmpty()) {
                                            newDataSource.authenticationType = js.getString("authenticationType")
                                        }
                                    }
                                    if(js.has("dataSourceTypeId")) {
                                        if(js.getInt("dataSourceTypeId") > 0) {
                                            newDataSource.dataSourceTypeId = js.getInt("dataSourceTypeId")
                                        }
                                    }
                                    if(js.has("dataSourceType")) {
                                        if(js.getString("dataSourceType").isNotEmpty()) {
                                            newDataSource.dataSourceType = js.getString("dataSourceType")
                                        }
                                    }
                                    // One lazy item is added per accepted entry, in the order of
                                    // the source array.
                                    item {
                                        AlarmSettingsItem(newDataSource, dataSourcesModel, alarmsModel)
                                    }
                                }
                                catch (ex: Exception) {
                                }
                            }
                        } catch (ex: Exception) {
                        }
                    }
                }
            }
        }
    }
}
