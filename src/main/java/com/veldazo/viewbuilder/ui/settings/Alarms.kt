/*
 * Builds the alarm settings part of the settings screen with Jetpack Compose, driven by state
 * flows in DataSourcesModel, AlarmsModel and LoginViewModel. AlarmSettings lists the data sources
 * of type 1 parsed from a JSON array; tapping one stores it in AlarmsModel and sets showSettings,
 * which swaps the list for AlarmSettingsScreen. That screen fetches the alarm classes and shows a
 * spinner, save failure, error or the class list depending on the saving, loading and error
 * states. Each AlarmClassListItem reads its switch state from the general settings JSON. Toggling
 * it edits that JSON through the helper functions and sends the whole user profile through
 * updateGeneralSettings.
 */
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
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.veldazo.viewbuilder.model.GetDataState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import com.veldazo.viewbuilder.model.alarms.AlarmClass
import android.util.Log
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.app.json.JSONObject

/**
 * A data source row with a checkbox that adds or removes the source's id in AlarmsModel's alarm
 * classes; tapping the row itself selects the source and opens its details in DataSourcesModel.
 */
@Composable
fun AlarmSettingsItem(dataSource: DataSource, dataSourcesModel: DataSourcesModel, alarmsModel: AlarmsModel) {
    // Holds this source's id as a string while the checkbox is on and "" while it is off; it lives
    // only in this composition and is not read back from any model.
    var alarmEnabled by remember { mutableStateOf("")}
    //Get the back-press dispatcher owner
    val backHandler = LocalOnBackPressedDispatcherOwner.current

    //Observe error message changes
    alarmsModel.errorMessage.collectAsState()

    // The click block runs only when a back-press dispatcher owner is present; the owner is
    // checked but never used inside the block.
    Box(modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = {
            backHandler?.let {
                // Sets the type id, the pressed flag and the selected source in that order before
                // showDetails is turned on.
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
            // Checked state comes from comparing the text form of the id; for id 7 the box is on
            // only while alarmEnabled is "7".
            Checkbox(checked = alarmEnabled == dataSource.id.toString(),
                onCheckedChange = {
                    if (it) {
                        alarmEnabled = dataSource.id.toString()
                        // After adding, the model's error message is read at once; the
                        // notification is set for any value other than "unchanged".
                        alarmsModel.addAlarmToClass(dataSource.id)
                        if (alarmsModel.errorMessage.value != "unchanged") {
                            alarmsModel.updateNotificationMessage("Data source with ID " + dataSource.id + " has to be added, removed or changed to save settings!")
                        }
                    } else {
                        // Unchecking always sets the notification, with no check of the error
                        // message, and then clears the local flag.
                        alarmsModel.removeAlarmFromClass(dataSource.id)
                        alarmsModel.updateNotificationMessage("Data source with ID " + dataSource.id + " has to be added, removed or changed to save settings!")
                        alarmEnabled = ""
                    }
                })
        }
    }
    // Draws a divider under every item, below the Box.
    Divider()
}

/**
 * Top-level alarm settings view: a header with a Back button and title, a short description, and
 * then either the data source list or, when AlarmsModel.showSettings is true, the settings page of
 * the selected source.
 */
@Composable
fun AlarmSettings(modifier: Modifier = Modifier, navController: NavController, loginViewModel: LoginViewModel,
                  appViewModel: AppViewModel, dataSourcesModel: DataSourcesModel, alarmsModel: AlarmsModel) {
    //Get datasources from model
    if (dataSourcesModel.dataSources.collectAsState().value == null) { //Its null, so fetch data from API
        // Starts a fetch of the data sources whenever the collected value is still null during
        // composition; once the model publishes an array, this branch is skipped.
        dataSourcesModel.getDataSources(appViewModel.accessToken)
    }
    // A JSON array of data source objects, or null until the fetch has delivered one, in which
    // case no rows are built.
    val dataSources = dataSourcesModel.dataSources.collectAsState().value
    // true shows AlarmSettingsScreen for the stored source and false shows the list; the two
    // checks below are separate, so any other value shows neither.
    val details = alarmsModel.showSettings.collectAsState()

    // The source picked in AlarmDataSourceListItem, passed on to AlarmSettingsScreen below.
    val dataSource = alarmsModel.dataSource.collectAsState()

    //Synchronize device back button with TopAppBar back button
    BackHandler {
        // The device back button returns to "Settings", hides the data source details, resets the
        // saving state and clears the alarm classes. Unlike the Back button below, it does not
        // reset showSettings or the error message.
        appViewModel.updateSettingsScreenLocation("Settings")
        dataSourcesModel.updateShowDetails(false)
        loginViewModel.updateSavingState(SaveState.NONE)
        alarmsModel.clearAlarmClasses()
    }

    // Header strip that takes 6% of the available height and holds the Back button and the current
    // screen title.
    Box(modifier = Modifier
        .fillMaxHeight(0.06f)
        .padding(top = 8.dp),
        contentAlignment = Alignment.CenterEnd) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Back resets the screen location, hides the per-source settings, resets the saving
            // state, clears the error message and clears the alarm classes. Clearing the classes
            // lets the next opened source fetch its own list.
            IconButton(onClick = {
                    appViewModel.updateSettingsScreenLocation("Settings")
                    alarmsModel.updateShowSettings(false)
                    loginViewModel.updateSavingState(SaveState.NONE)
                    alarmsModel.updateErrorMessage("")
                    //Delete all alarm classes
                    alarmsModel.clearAlarmClasses()
            }) {
                // Labels the Back button with text in place of an icon.
                Text("Back", style = MaterialTheme.typography.labelLarge)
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
        // Fixed description row shown above both the list and the per-source settings.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The only text in the description area, which takes 15% of the height.
            Text("Here you can enable alarm notifications for your data sources:", style = MaterialTheme.typography.bodyLarge)
        }
    }

    //Show alarm settings screen for the selected data source
    if(details.value == true) {
        // Uses the source stored in AlarmsModel and not a local copy, so the page always shows the
        // last row tapped.
        AlarmSettingsScreen(dataSource.value, alarmsModel, appViewModel, loginViewModel)
    }

    // The list fills 90% of the remaining height and is rebuilt from the JSON on every composition
    // of this block.
    if (details.value == false) {
        Box(modifier = Modifier
            .fillMaxHeight(0.9f), contentAlignment = Alignment.TopEnd) {
            // Rows are added with item calls from inside the loop, so the number of rows equals
            // the entries that pass the type check and parse without an exception.
            LazyColumn {
                dataSources?.let {
                    // Walks every entry by index; when the array is empty, no rows are added.
                    for (i in 0 until it.length()) {
                        // Reads the JSON object at index i; each object is parsed into a fresh
                        // DataSource below.
                        val js = it.getJSONObject(i)
                        // Fields that are missing, empty or not positive keep the DataSource
                        // defaults; for example, a missing "destination" leaves the default
                        // destination.
                        val newDataSource = DataSource()
                        // An exception while reading the type id drops this entry without a
                        // message.
                        try {
                            //Only add data sources of type 1
                            if (js.getInt("dataSourceTypeId") == 1) {
                                // Any exception while copying the fields drops the whole row,
                                // because the item call comes after all the reads.
                                try {
                                    // Copies the name only when the key exists and the value is
                                    // not empty.
                                    if(js.has("dataSourceName")) {
                                        if(js.getString("dataSourceName").isNotEmpty()) {
                                            // Stores the non-empty name, which the list row and
                                            // the settings page display.
                                            newDataSource.name = js.getString("dataSourceName")
                                        }
                                    }
                                    // Copies the id only when the key is present.
                                    if(js.has("dataSourceId")) {
                                        // Only ids above 0 are copied; 0 or a negative id keeps
                                        // the default.
                                        if(js.getInt("dataSourceId") > 0) {
                                            newDataSource.id = js.getInt("dataSourceId")
                                        }
                                    }
                                    // Copies the destination only when the key is present.
                                    if(js.has("destination")) {
                                        // Skips an empty destination so the default value stays.
                                        if(js.getString("destination").isNotEmpty()) {
                                            newDataSource.destination = js.getString("destination")
                                        }
                                    }
                                    // Username needs the key, a non-null value and a non-empty
                                    // string before it is copied.
                                    if(js.has("username")) {
                                        // Skips a null username before getString is called.
                                        if(js.get("username") != null) {
                                            if(js.getString("username").isNotEmpty()) {
                                                newDataSource.username = js.getString("username")
                                            }
                                        }
                                    }
                                    // Password follows the same three checks as the username.
                                    if(js.has("password")) {
                                        // Skips a null password before getString is called.
                                        if(js.get("password") != null) {
                                            if(js.getString("password").isNotEmpty()) {
                                                newDataSource.password = js.getString("password")
                                            }
                                        }
                                    }
                                    // Copies the authentication type only when the key is present.
                                    if(js.has("authenticationType")) {
                                        // Skips an empty authentication type.
                                        if(js.getString("authenticationType").isNotEmpty()) {
                                            newDataSource.authenticationType = js.getString("authenticationType")
                                        }
                                    }
                                    // Checks again for the type id key that was already read
                                    // above.
                                    if(js.has("dataSourceTypeId")) {
                                        // Inside this branch the type id read above was already 1,
                                        // so this check passes and stores 1.
                                        if(js.getInt("dataSourceTypeId") > 0) {
                                            newDataSource.dataSourceTypeId = js.getInt("dataSourceTypeId")
                                        }
                                    }
                                    // Copies the type name only when the key is present.
                                    if(js.has("dataSourceType")) {
                                        // Skips an empty type name so the default stays.
                                        if(js.getString("dataSourceType").isNotEmpty()) {
                                            newDataSource.dataSourceType = js.getString("dataSourceType")
                                        }
                                    }
                                    // The row captures newDataSource after all of its fields are
                                    // set.
                                    item {
                                        // Adds one tappable list row for the parsed source.
                                        AlarmDataSourceListItem(newDataSource, dataSourcesModel, alarmsModel)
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

// Draws one row for a data source in the alarms list: a tappable row with
// the source name and a trailing arrow icon.
@Composable
fun AlarmDataSourceListItem(ds: DataSource, dataSourcesModel: DataSourcesModel, alarmsModel : AlarmsModel) {
    // Row with 8 dp of vertical padding that fills the list width.
    Box(
        modifier = Modifier.padding(
            horizontal = 0.dp,
            vertical = 8.dp
        ).fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // Tapping stores this source in AlarmsModel and sets showSettings to true, which
        // AlarmSettings reads to replace the list with AlarmSettingsScreen.
        Row(modifier = Modifier.clickable {
            // Stores the source first, so the settings page finds it when it opens.
            alarmsModel.updateDataSource(ds)
            // Opens the settings page for the stored source.
            alarmsModel.updateShowSettings(true)
        },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // Inner column that fills the row width and is centred vertically.
            Column(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically)
            ) {
                // The name and the arrow sit side by side in this inner row.
                Row(modifier = Modifier.padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The name takes 80% of the row width, and the arrow icon fills the rest.
                    Text(
                        text = ds.name,
                        modifier = Modifier.padding(
                            bottom = 0.dp
                        ).fillMaxWidth(0.8f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // A trailing arrow that marks the row as one that opens a further page.
                    Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = "description",
                        modifier = Modifier.fillMaxWidth(1f)
                            .padding(start = 16.dp,
                                    bottom = 3.dp
                            )
                    )
                }
            }
        }
    }
}

// Lays out the alarm settings page of a data source with its save, error and list states.
@Composable
fun AlarmSettingsScreen(
    ds: DataSource,
    alarmsModel: AlarmsModel,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel
) {
    // The BackHandler is created with enabled set to false, so it does not intercept back presses;
    // those reach the enabled handler in AlarmSettings.
    BackHandler(false) {
        // Hides the per-source page; because the handler is disabled, this block does not run.
        alarmsModel.updateShowSettings(false)
        // Clears the error text; because the handler is disabled, this does not run either.
        alarmsModel.updateErrorMessage("")
        // Clears the alarms; because the handler is disabled, this does not run either.
        alarmsModel.clearAlarms()
    }
    // Get the alarms to populate the list
    val alarms = alarmsModel.alarmClasses
    // Save progress of the user profile; it decides between spinner, failure text and list below.
    val savingState by loginViewModel.savingRecordState.collectAsState()
    // Text shown when the save fails.
    val saveResultsMessage by loginViewModel.saveMessage.collectAsState()
    // A non-empty value switches on the error panel with the Cancel and Delete buttons.
    val errorMessage by alarmsModel.errorMessage.collectAsState()
    // Load progress of the alarm classes; it shows the spinner together with the saving state.
    val alarmState by alarmsModel.getState.collectAsState()
    // The source held in AlarmsModel; the Delete button uses its name.
    val dataSource by alarmsModel.dataSource.collectAsState()
    // Telephone number sent along with every profile update made from this screen.
    val tel by loginViewModel.telephone.collectAsState()

    // Check if we have any alarms if not get them
    // Keyed on the condition, so one fetch starts each time it turns true, not one per recomposition.
    LaunchedEffect(alarms.isEmpty() && errorMessage.toString().isEmpty()) {
        // A LaunchedEffect also runs once on first composition when its key is false, so the
        // condition is checked again here to start a fetch only when the list is empty and there
        // is no error.
        if(alarms.isEmpty() && errorMessage.toString().isEmpty()){
            // Fetches with the ds parameter, which AlarmSettings takes from
            // AlarmsModel.dataSource.
            alarmsModel.getAlarmClasses(appViewModel.accessToken, ds)
        }
    }

    // Head information about the data source this part is not scrollable
    Box(
        Modifier
            .fillMaxHeight(0.35f),
        contentAlignment = Alignment.TopEnd
    ) {
        // The head section takes 35% of the height and does not scroll.
        Row(
            Modifier
                .fillMaxHeight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Column that fills the head section and stacks the detail rows from the top.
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
                    // Stacks the name, type and destination rows as label and value pairs.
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
                            // Label column that takes 35% of the row width; the value column takes
                            // the rest.
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.35f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Fixed label for the name row.
                                Text(
                                    "Name:",
                                    Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            // Value column that takes the rest of the row width.
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The name of the ds parameter, shown as text.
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
                            // Label column of the type row, 35% of the row width.
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.35f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Fixed label for the type row.
                                Text(
                                    "Type:",
                                    Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            // Value column of the type row, taking the rest of the width.
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Type name taken from the ds parameter.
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
                            // Label column of the destination row, 35% of the row width.
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.35f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Fixed label for the destination row.
                                Text(
                                    "Destination:",
                                    Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            // Value column of the destination row, taking the rest of the width.
                            Column(
                                Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Destination string taken from the ds parameter.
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
        // The spinner shows while either a profile save or the alarm class fetch is in progress.
        // Box stacks its children, so it can appear together with the panels below.
        if (savingState == SaveState.INPROGRESS || alarmState == GetDataState.INPROGRESS) {
            // While we are loading a progress indicator is shown and it is centered in the box
            CircularProgressIndicator(
                modifier = Modifier.width(64.dp),
                color = MaterialTheme.colorScheme.secondary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }
        // On a failed save, the message from LoginViewModel is shown in a 52 dp row.
        if (savingState == SaveState.FAILED) {
            // A 52 dp row with 8 dp side padding that holds the failure text.
            Row(
                Modifier
                    .height(52.dp)
                    .padding(start = 8.dp, end = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The failure text takes the whole row width through weight 1.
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
            // Error panel: the message, then a row with Cancel, which only clears the error, and
            // Delete.
            Column(
                Modifier
                    .padding(8.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The error text gets a fixed 120 dp row above the buttons.
                Row(
                    Modifier
                        .height(120.dp)
                        .padding(start = 8.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Column that holds the error message in the error colour.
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
                // Cancel and Delete split one row. The Cancel column takes half of it, the Delete
                // column the rest, and each button takes half of its column.
                Row(
                    Modifier
                        .height(52.dp)
                        .padding(start = 8.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The Cancel column takes half the row width, and the button takes half of
                    // that column.
                    Column(
                        Modifier
                            .padding(8.dp, 8.dp, 8.dp, 8.dp)
                            .fillMaxWidth(0.5f),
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
                            // Cancel only clears the error message; the fetch in the
                            // LaunchedEffect then starts again if the alarm list is still empty.
                            Text("Cancel", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                        }
                    }
                    // Delete removes the whole entry of the stored source from the "alarms" array
                    // and saves the profile. It then clears the error, returns to "Settings",
                    // resets the saving state to NONE and clears the alarm classes.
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
                            // Text of the Delete button, drawn in the theme's error colour.
                            Text("Delete", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                                color = MaterialTheme.colorScheme.error,)
                        }
                    }
                }
            }
        }
        // This Column and the data in them is only displayed when there is nothing saving
        if (savingState == SaveState.NONE) {
            // The alarm list shows only while no save is running, has failed or has another
            // non-NONE state.
            LazyColumn {
                // One row for each alarm class in AlarmsModel, in list order; an empty list draws
                // no rows.
                for (alarm in alarms){
                    // Catches an exception thrown while adding the item, which skips that alarm
                    // class.
                    try {
                        item {
                            // Each row reads its switch state from the general settings.
                            AlarmClassListItem(alarm, alarmsModel, loginViewModel, appViewModel)
                        }
                    } catch (ex: Exception){
                        // Skip alarms whose item cannot be added
                    }
                }
            }
        }
    }
}

// Composable list item that renders one alarm class with its label and enable switch.
@Composable
fun AlarmClassListItem(
    alarmClass: AlarmClass,
    alarmsModel: AlarmsModel,
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel
) {
    // The selected source; its name is the key under which this class's state is stored.
    val dataSource: DataSource = alarmsModel.dataSource.collectAsState().value
    // The telephone number that goes into the profile update and the alarm subscription calls.
    val tel: String = loginViewModel.telephone.collectAsState().value
    // Recomputed from the general settings JSON on each composition of this row; it matches by
    // class name and source name only.
    val isChecked = getAlarmClassIsEnabled(
        loginViewModel = loginViewModel,
        alarmClassNameIn = alarmClass.name,
        dsName = dataSource.name
    )

    // Row container with 8 dp of padding on every side.
    Box (
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ){
        val onClick = remember {{  }}

        // The row wraps the class label and its switch.
        Row(
            modifier = Modifier.clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Column that fills the row width and is centred vertically.
            Column (
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Places the label and the switch side by side.
                Row(
                    modifier = Modifier.padding(4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows displayName, while the settings JSON is keyed by the class name.
                    Text(
                        modifier = Modifier
                            .padding(0.dp)
                            .fillMaxWidth(0.8f),
                        text = alarmClass.displayName,
                        style = MaterialTheme.typography.bodyLarge
                    )

                    // Rebuilt whenever any of the five keys changes, so a toggle never uses an old
                    // source or telephone number.
                    val enableAlarmClass = remember(
                        loginViewModel, alarmClass, dataSource, tel, appViewModel
                    ) {{ newValue: Boolean ->
                        toggleAlarmClassEnabled(loginViewModel, alarmClass, dataSource, tel, appViewModel, newValue)
                        // Runs after toggleAlarmClassEnabled, whose flip is based on the settings
                        // as they were before this call.
                        loginViewModel.setAlarmClassIsEnabled(
                            eqpClassName = alarmClass.name,
                            dataSourceName = dataSource.name,
                            value = newValue
                        )

                        // On enable, the subscription is started for the whole class, with a null
                        // equipment id. The default equipment class flag of the source's entry is
                        // then set.
                        if (newValue) {
                            // Subscribes to the class's alarms for this source, with no single
                            // piece of equipment given.
                            loginViewModel.startReceivingAlarms(
                                eqpId = null,
                                eqpClassName = alarmClass.name,
                                dataSource = dataSource,
                                tel = tel,
                                appViewModel = appViewModel
                            )

                            // If at least one alarm class is enabled, then all the default
                            // equipment class alarm subscriptions are implicitly enabled
                            setAllDefaultEqpClassesAlarmsEnabled(
                                loginViewModel = loginViewModel,
                                dataSourceName = dataSource.name,
                                value = true
                            )
                        }
                        else {
                            // On disable, only this class's subscription is stopped; the
                            // defaultEqpClassesEnabled flag is left as it is.
                            loginViewModel.stopReceivingAlarms(
                                eqpId = null,
                                eqpClassName = alarmClass.name,
                                dataSource = dataSource,
                                tel = tel,
                                appViewModel = appViewModel
                            )
                        }
                    }}

                    // The thumb content is set only while the switch is on, so the thumb draws the
                    // small spacer in that state alone.
                    Switch(
                        modifier = Modifier.padding(0.dp),
                        checked = isChecked,
                        onCheckedChange = enableAlarmClass,
                        thumbContent = if (isChecked) { { LittleSpacer() } } else null,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = MaterialTheme.colorScheme.secondary,
                            checkedIconColor = MaterialTheme.colorScheme.surface,
                            uncheckedThumbColor = MaterialTheme.colorScheme.secondary,
                            uncheckedTrackColor = MaterialTheme.colorScheme.primary
                        )
                    )
                }
            }
        }
    }
}

// Helpers that read, change and remove alarm entries in the user's general settings
// and save the updated settings to the user profile.

// Toggles the alarm class for the given data source in the general settings and saves them
private fun toggleAlarmClassEnabled(
    loginViewModel: LoginViewModel,
    alarmClass: AlarmClass,
    dataSource: DataSource,
    tel: String,
    appViewModel: AppViewModel,
    checked: Boolean
) {
    // Takes the class name and slot path, which together identify the entry in the settings JSON.
    val alarmClassName = alarmClass.name
    val slotPath = alarmClass.slotPath
    val dataSourceName = dataSource.name
    val destination = dataSource.destination
    // Flips the entry for this class under this source, or adds one, and gets back the general
    // settings object.
    val newGenSettings =
        setNewGeneralSettings(loginViewModel, alarmClassName, slotPath, dataSourceName, destination)

    // Sends the whole profile, with the edited settings, to the server.
    updateGeneralSettings(loginViewModel, newGenSettings, tel.toString(), appViewModel)
}

/**
 * Returns true only when an entry for dsName holds a class with this name whose "enabled" is true.
 * With the sample below, ds1 with alarmclass4 gives true, while alarmclass1 or any other name
 * gives false. Missing "alarms" also gives false.
 */
fun getAlarmClassIsEnabled(
    loginViewModel: LoginViewModel,
    alarmClassNameIn: String,
    dsName: String): Boolean {
    // Reads the same settings object that the helper functions below edit.
    val generalSettings = loginViewModel.generalSettings
    //{"alarms":[{"dataSource":"ds1","alarmClasses":[{"name":"alarmclass4","enabled":true},{"name":"alarmclass1","enabled":false}]}]}
    if (generalSettings.has("alarms")) {
        // Walks every data source entry in the "alarms" array.
        val alarmsSettings = generalSettings.getJSONArray("alarms")
        for (i in 0 until alarmsSettings.length()) {
            // One entry with "dataSource" and "alarmClasses".
            val setting = alarmsSettings.getJSONObject(i)
            val alarmClasses = setting.getJSONArray("alarmClasses")
            val dsNameInConfig = setting.getString("dataSource")
            // Every entry whose "dataSource" equals dsName is searched, not only the first one.
            if (dsNameInConfig == dsName) {
                for (p in 0 until alarmClasses.length()) {
                    val alarmClass = alarmClasses.getJSONObject(p)
                    val alarmClassName = alarmClass.getString("name")
                    val enabled = alarmClass.getBoolean("enabled")

                    // Matches on the class name alone; "slotPath" plays no part here.
                    if (alarmClassNameIn == alarmClassName && enabled) {
                        return true
                    }
                }
            }
        }
    }
    // Reached when no matching enabled class was found, including when there is no "alarms" key.
    return false
}

/**
 * Toggles the enabled state of an alarm class of a data source in the general user settings.
 * Missing alarm class or data source entries are added with the toggled state.
 *
 * @param loginViewModel The user data holding the general settings
 * @param alarmClassNameIn The name of the alarm class to toggle
 */
fun setNewGeneralSettings(
    loginViewModel: LoginViewModel,
    alarmClassNameIn: String,
    alarmSlotPath: String,
    dsName: String,
    destination: String
): JSONObject {
    // The object is edited in place and the same object is returned on every path.
    val generalSettings = loginViewModel.generalSettings
     // Read before any change, so every path writes the opposite of this value.
     val enabled = getAlarmClassIsEnabled(loginViewModel, alarmClassNameIn, dsName )

   // An "alarms" array that is missing or empty goes to the else branch, which builds a new one.
   if (generalSettings.has("alarms") && generalSettings.getJSONArray("alarms").length() > 0) {
        // The array of data source entries that the loop below searches and may extend.
        val alarmsSettings = generalSettings.getJSONArray("alarms")
         // Set when a class entry with a matching name and slot path is flipped.
         var found = false
        // Set when any entry for dsName exists, so no new source entry is added.
        var dsFoundInConfig = false
        // The range is fixed at the start, so an entry appended inside the loop is not visited.
        for (i in 0 until alarmsSettings.length()) {
            // One data source entry, read by index.
            val setting = alarmsSettings.getJSONObject(i)
            val dsNameFound = setting.getString("dataSource")
            val alarmClasses = setting.getJSONArray("alarmClasses")
            // Only entries for this source are searched for the class.
            if (dsName == dsNameFound) {
                // Records that the source already has an entry.
                dsFoundInConfig = true
                // Searches this source's class entries for the name and slot path.
                for (p in 0 until alarmClasses.length()) {
                    val alarmClass = alarmClasses.getJSONObject(p)
                    val alarmClassName = alarmClass.getString("name")
                    val slotPath = alarmClass.getString("slotPath")
                     // A class matches only when both name and slot path are equal. For example,
                     // name "a" with slot path "p" flips {name:a, slotPath:p, enabled:true} to
                     // false, but leaves {name:a, slotPath:q} untouched.
                     if (alarmClassNameIn == alarmClassName && slotPath == alarmSlotPath && !found) {
                        found = true
                        // Removes "enabled" before the new value is put.
                        alarmClass.remove("enabled")
                        // The value written is the opposite of the one read by name before the
                        // loop.
                        if (enabled) {
                            alarmClass.put("enabled", false)
                        } else {
                            alarmClass.put("enabled", true)
                        }
                        // Debug log marking the path where an existing class entry was flipped.
                        Log.d("setNewGeneralSettings","1")
                        // Stops after the first match, so only one class entry is changed.
                        break
                    }
                }
                // Returns right after a flip, without looking at later entries.
                if (found) {
                 // Returns the same object that was edited in place.
                 return generalSettings
                }
                else if (!found) {
                    // When the source exists but has no matching class, a new class entry with the
                    // toggled value is appended to it, and the loop goes on.
                    val newAlarmEnabled = JSONObject()
                    // The new entry is keyed by class name.
                    newAlarmEnabled.put("name", alarmClassNameIn)
                    // Stores the slot path, which the flip path matches on.
                    newAlarmEnabled.put("slotPath", alarmSlotPath)
                    // Stores the opposite of the state read earlier.
                    newAlarmEnabled.put("enabled", !enabled)
                    // Appends the new entry to this source's class array.
                    alarmClasses.put(newAlarmEnabled)
                    // Puts the array back under "alarms".
                    generalSettings.put("alarms", alarmsSettings)
                    // Debug log marking the path where a class entry was appended.
                    Log.d("setNewGeneralSettings","2")
                 }
            }
             // Checked only at the last index, so a new source entry is added once, after every
             // entry has been compared. For example, with entries ds1 and ds2 and dsName ds3, it
             // is added when i is 1.
             if (!dsFoundInConfig && i == alarmsSettings.length() - 1) {
                 // Debug log marking the path where a new source entry is added.
                 Log.d("setNewGeneralSettings","3")
                // The first class entry of the new source.
                val newAlarmEnabled = JSONObject()
                // Class name of the new entry.
                newAlarmEnabled.put("name", alarmClassNameIn)
                // Slot path of the new entry.
                newAlarmEnabled.put("slotPath", alarmSlotPath)
                // Toggled value of the new entry.
                newAlarmEnabled.put("enabled", !enabled)
                // The class array of the new source.
                val alarmsClassesArr = JSONArray()

                // Puts the single class entry into the new array.
                alarmsClassesArr.put(newAlarmEnabled)
                // The new source entry also stores the destination, which the other paths never
                // write.
                val dsAlarms = JSONObject()
                // Source name of the new entry.
                dsAlarms.put("dataSource", dsName)
                // Destination of the new entry.
                dsAlarms.put("destination", destination)
                // Attaches the class array to the new source entry.
                dsAlarms.put("alarmClasses", alarmsClassesArr)
                // Appends the new source entry to the "alarms" array.
                alarmsSettings.put(dsAlarms)
                // Puts the array back under "alarms".
                generalSettings.put("alarms", alarmsSettings)
            }
        }
    }  else {
       // Builds a new "alarms" array with one source entry that holds one class entry, replacing
       // any empty array already there.
       val alarmsClassesArr = JSONArray()
       // The new top-level array of source entries.
       val alarmsArr = JSONArray()
        // The single class entry of the new array.
        val newAlarmEnabled = JSONObject()
        // Class name of the single entry.
        newAlarmEnabled.put("name", alarmClassNameIn)
        // Slot path of the single entry.
        newAlarmEnabled.put("slotPath", alarmSlotPath)
        // Since nothing was found, the value read is false, so this writes true.
        newAlarmEnabled.put("enabled", !enabled)
        // Puts the class entry into its array.
        alarmsClassesArr.put(newAlarmEnabled)
        // The single source entry of the new array.
        val dsAlarms = JSONObject()
        // Source name of the single entry.
        dsAlarms.put("dataSource", dsName)
        // Destination of the single entry.
        dsAlarms.put("destination", destination)
        // Attaches the class array to the source entry.
        dsAlarms.put("alarmClasses", alarmsClassesArr)
        // Adds the source entry to the new array.
        alarmsArr.put(dsAlarms)
        // Stores the new array under "alarms".
        generalSettings.put("alarms", alarmsArr)
    }

    // Returns the edited object after the loop or after the else branch.
    return generalSettings
}

/**
 * Removes the alarm entry of one data source from the general settings and returns the same
 * object. When there is no match or no "alarms" key, it returns the object unchanged.
 */
fun removeDsFromGeneralSettings(
    loginViewModel: LoginViewModel,
    dsName: String
): JSONObject {
    // -1 means no match, and it is left at -1 when the array is empty.
    var found = -1
    // The settings object to edit in place.
    val generalSettings = loginViewModel.generalSettings
     // Without an "alarms" key, nothing is removed.
     if (generalSettings.has("alarms")) {
        // The array of source entries to search.
        val alarmsSettings = generalSettings.getJSONArray("alarms")
        // Compares every entry's "dataSource" name with dsName.
        for (i in 0 until alarmsSettings.length()) {
              // Reads the source name of each entry.
              val dsNameFound = alarmsSettings.getJSONObject(i).getString("dataSource")
              if (dsName == dsNameFound) {
                // The last match wins. For example, with entries ds1, ds2 and ds1, removing ds1
                // gives index 2, and the entry at index 0 stays.
                found = i
             }
        }
      // Removes only when a match was found.
      if (found > -1) {
           // Only one entry is removed per call.
           alarmsSettings.remove(found)
        }
    }
   // Returns the object whether or not an entry was removed.
   return generalSettings
}

/**
 * Sends the full user profile to the server, with the given general settings, through
 * LoginViewModel.updateUserProfile.
 */
fun updateGeneralSettings(
    loginViewModel: LoginViewModel,
    newGenSettings: JSONObject,
    tel: String,
    appViewModel: AppViewModel
) {
    // A new object for the whole profile, built from the view model's stored fields.
    val newSettings = JSONObject()
    // Set to INPROGRESS before the request, which makes AlarmSettingsScreen show the spinner and
    // hide the alarm list.
    loginViewModel.updateSavingState(SaveState.INPROGRESS)
    // User name, taken from the view model.
    newSettings.put("name", loginViewModel.user)
    // Profile id, taken from the view model.
    newSettings.put("profileId", loginViewModel.profile)
    // The general settings go in as JSON text, not as a nested object.
    newSettings.put("generalSettings", newGenSettings.toString())
    // The telephone number passed in by the caller.
    newSettings.put("telephone", tel.toString())
    // Language id, taken from the view model.
    newSettings.put("languageId", loginViewModel.languageId)
    // Roles, taken from the view model.
    newSettings.put("roles", loginViewModel.roles)
    // Secondary authentication type, taken from the view model.
    newSettings.put("secondaryAuthType", loginViewModel.secondaryAuthType)
    // The MQTT retain flag, taken from the view model.
    newSettings.put("retainMqttData", loginViewModel.retainMqttData)
    // Sends the profile with the app's access token.
    loginViewModel.updateUserProfile(appViewModel.accessToken, newSettings)
}

// Marks, in the general settings, that a data source's default equipment class alarms are enabled.
fun setAllDefaultEqpClassesAlarmsEnabled(loginViewModel: LoginViewModel, dataSourceName: String, value: Boolean) {
    // Edits the settings object in place and makes no save call itself.
    val generalSettings = loginViewModel.generalSettings
    // Returns at once when there is no "alarms" key, so nothing is added.
    if (!generalSettings.has("alarms")) return
    val alarmsSettings = generalSettings.getJSONArray("alarms")
    // Sets the flag on every entry for this source and adds no entry when there is none.
    for (i in 0 until alarmsSettings.length()) {
        val setting = alarmsSettings.getJSONObject(i)
        // Puts or overwrites "defaultEqpClassesEnabled" on each entry whose source name matches.
        if (setting.getString("dataSource") == dataSourceName) setting.put("defaultEqpClassesEnabled", value)
    }
}

// The small mark inside a switch's thumb while it is on.
@Composable
fun LittleSpacer() {
    // An empty spacer with the size of a switch icon, used as the thumb content while the switch
    // is on.
    Spacer(Modifier.size(SwitchDefaults.IconSize))
}
