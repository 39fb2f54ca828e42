/*
 * Builds the data source settings screen in Compose. It shows a list of records from
 * DataSourcesModel, a bottom sheet that adds or edits one record, a per-row sheet that tests a
 * connection, and a dialog that confirms deletion. Nearly all shared state lives in the model's
 * flows, which each composable reads with collectAsState. Button handlers call the model's update
 * methods, and the resulting flow changes recompose the screen. Form text is kept in local
 * remembered strings and only leaves the screen as a JSONObject built when Save is pressed.
 * Opening the editor sets the selected record in the model first, and a keyed effect then seeds
 * the form from it before the user types.
 */
package com.veldazo.viewbuilder.ui.settings

import android.webkit.WebView
import androidx.compose.ui.viewinterop.AndroidView
import android.widget.Toast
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Help
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.navigation.NavController
import com.veldazo.viewbuilder.R
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel
import com.veldazo.viewbuilder.model.dataSources.SaveState
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.ui.HostNameProvider
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.LargeFloatingActionButton
import androidx.compose.ui.unit.sp
import com.veldazo.viewbuilder.model.dataSources.TestConnState
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton

/**
 * Draws the whole data source screen: header, list, floating buttons and the add/edit sheet,
 * emitted one after another from this body. Each part is shown or hidden by a flag read from
 * dataSourcesModel. Edits are typed into local state and handed to the model only on Save,
 * together with appViewModel.accessToken.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataSources(
    modifier: Modifier = Modifier,
    navController: NavController,
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel,
    dataSourcesModel: DataSourcesModel
) {

    // Load the list when it has not been fetched yet
    if (dataSourcesModel.dataSources.collectAsState().value == null) {
        // Runs during composition on every pass where the collected list is still null, not just
        // once. The loaded array comes back through the dataSources flow that the next line reads.
        dataSourcesModel.getDataSources(appViewModel.accessToken)
    }
    // Null means nothing has been loaded yet. In that case the list below renders no rows, and it
    // shows loadError if that is non-empty.
    val dataSources = dataSourcesModel.dataSources.collectAsState().value

    // When true, the list and the add button are not drawn.
    val detailsVisible = dataSourcesModel.showDetails.collectAsState().value
    // Drives the form. Fields and radio buttons are enabled only in NONE, and Save appears only in
    // NONE. The Saving button appears only in INPROGRESS, and the FAILED, OK and DELETED states
    // each add their own row.
    val savingRecordState = dataSourcesModel.savingRecordState.collectAsState().value
    // Text shown under the form, and only while savingRecordState is FAILED.
    val saveResultsMessage = dataSourcesModel.saveMessage.collectAsState().value
    val showNewDsSheet = dataSourcesModel.showNewDsSheet.collectAsState().value
    val showHelp = dataSourcesModel.showHelp.collectAsState().value
    // The record being edited. Throughout this file, an id above zero means an existing record:
    // edit title, delete icon, field seeding, and id sent on save. Any other id means a new one,
    // and handlers reset the selection with a fresh DataSource().
    val selectedDataSource = dataSourcesModel.dataSource.collectAsState().value
    // When true, the delete confirmation dialog is drawn inside the add/edit sheet.
    val openAlertDialog = dataSourcesModel.openAlertDialog.collectAsState().value
    val loadError = dataSourcesModel.loadError.collectAsState().value

    // Used by the help button to open the help page.
    val uriHandler = LocalUriHandler.current
    // Used to wait for the sheet's hide animation to finish before the sheet flag is cleared.
    val coroutineScope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the add/edit sheet open straight to full height, with no
    // half-open stop.
    val addNewDsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The four form fields. They survive recomposition but belong to this composable, not the
    // model, so only the code here clears or seeds them. The add button and Cancel blank them, and
    // the effect below fills them from an existing record.
    var dsName by remember { mutableStateOf("") }
    var dsDestination by remember { mutableStateOf("") }
    var dsUsername by remember { mutableStateOf("") }
    var dsPassword by remember { mutableStateOf("") }
    // Only a record with a positive id seeds the fields, and only with non-empty values. A new
    // record leaves the typed text alone, and an empty stored value keeps the current text. The
    // fields are seeded once per opened record, so what the user types is kept.
    LaunchedEffect(selectedDataSource) {
        if (selectedDataSource.id > 0) {
            if (selectedDataSource.name.isNotEmpty()) {
                dsName = selectedDataSource.name
            }
            if (selectedDataSource.destination.isNotEmpty()) {
                dsDestination = selectedDataSource.destination
            }
            if (selectedDataSource.username.isNotEmpty()) {
                dsUsername = selectedDataSource.username
            }
            if (selectedDataSource.password.isNotEmpty()) {
                dsPassword = selectedDataSource.password
            }
        }
    }
    // Default choice for a new record. The radio buttons compare against the lowercase strings
    // digest and basic.
    val authType = "digest"
    var selectedOption by remember { mutableStateOf(authType) }
    // This runs on every recomposition, so for an existing record the stored authenticationType
    // always replaces selectedOption. That is why the radio handlers also write the choice into
    // selectedDataSource: tapping Basic sets both to basic, so the next pass reassigns basic
    // instead of snapping back. A stored value with other casing, such as Digest, matches neither
    // radio button.
    if (selectedDataSource.id > 0) {
        selectedOption = selectedDataSource.authenticationType
    }
    // Size of the Saving button as first measured, in dp, where DpSize.Zero means not measured
    // yet. No code here sets it back to zero, so the first size is kept across later saves.
    var buttonSize by remember { mutableStateOf(DpSize.Zero) }
    // context raises the save and delete toasts, and density converts the measured pixel size to
    // dp.
    val context = LocalContext.current
    val density = LocalDensity.current

    // System back does the same as the header's Back button: the settings location returns to
    // Settings and the details flag is cleared. This handler leaves the sheet flag alone.
    BackHandler(
        onBack = {
            appViewModel.updateSettingsScreenLocation("Settings")
            dataSourcesModel.updateShowDetails(false)
        }
    )

    // Header strip, 7% of the available height, holding the Back button and the current location
    // as a title.
    Box(Modifier.fillMaxHeight(0.07f).padding(top = 8.dp), contentAlignment = Alignment.CenterEnd) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            IconButton(
                onClick = {
                    appViewModel.updateSettingsScreenLocation("Settings")
                    dataSourcesModel.updateShowDetails(false)
                },
                content = {
                    Icon(
                        painter = painterResource(id = R.drawable.baseline_chevron_left_24),
                        contentDescription = "Back Button",
                        tint = Color.Unspecified
                    )
                    Text("Back", color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
            )
            // The title comes from appViewModel.settingsScreenLocation, which both Back paths
            // reset to Settings.
            Text(
                text = appViewModel.settingsScreenLocation,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.headlineSmall
            )
        }
    }

    // The list is drawn only while the details flag is false. Its area takes 85% of the available
    // height.
    if (detailsVisible == false) {

        Box(Modifier.fillMaxHeight(0.85f), contentAlignment = Alignment.TopEnd) {
            // A list that failed to load says why.
            if (dataSources == null && loadError.isNotEmpty()) {
                Text(loadError, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            // Rows are added inside the loop, with one item call per accepted record. While the
            // array is null, the column is empty.
            LazyColumn {
                dataSources?.let {
                    // Each record is copied into a new DataSource field by field. A key is copied
                    // only when it is present and non-empty, and ids only when positive, so a
                    // missing or empty value leaves the DataSource default in place. Records whose
                    // dataSourceTypeId is not 1 add no row.
                    for (i in 0 until it.length()) {
                        val record = it.getJSONObject(i)
                        val dataSource = DataSource()
                        // Any exception thrown while reading this record is swallowed by the empty
                        // catch below. That record gets no row, and the loop moves on to the next
                        // index.
                        try {
                            // Only type 1 is listed, which is the same type number the Save
                            // handler sends.
                            if (record.getInt("dataSourceTypeId") == 1) {
                                if (record.has("dataSourceName")) {
                                    if (record.getString("dataSourceName").isNotEmpty()) {
                                        dataSource.name = record.getString("dataSourceName")
                                    }
                                }
                                // A record without a positive dataSourceId keeps the same default
                                // id as a fresh DataSource(), the value the add button also uses.
                                // Tapping that row therefore gets the same result from every id
                                // above zero check as a new record: no field seeding, no delete
                                // icon, and Save calls addDataSource.
                                if (record.has("dataSourceId")) {
                                    if (record.getInt("dataSourceId") > 0) {
                                        dataSource.id = record.getInt("dataSourceId")
                                    }
                                }
                                if (record.has("destination")) {
                                    if (record.getString("destination").isNotEmpty()) {
                                        dataSource.destination = record.getString("destination")
                                    }
                                }
                                // Username and password are read as strings only after a null
                                // check on the raw value, unlike the other keys.
                                if (record.has("username") && record.get("username") != null ) {
                                    if (record.getString("username").isNotEmpty()) {
                                        dataSource.username = record.getString("username")
                                    }
                                }
                                if (record.has("password") && record.get("password") != null ) {
                                    if (record.getString("password").isNotEmpty()) {
                                        dataSource.password = record.getString("password")
                                    }
                                }
                                if (record.has("authenticationType")) {
                                    if (record.getString("authenticationType").isNotEmpty()) {
                                        dataSource.authenticationType = record.getString("authenticationType")
                                    }
                                }
                                // Copied without an emptiness check, so an empty type string
                                // replaces the default.
                                if (record.has("dataSourceType")) dataSource.dataSourceType = record.getString("dataSourceType")
                                // The outer check already required dataSourceTypeId to equal 1, so
                                // this branch always stores 1.
                                if (record.has("dataSourceTypeId")) {
                                    if (record.getInt("dataSourceTypeId") > 0) {
                                        dataSource.dataSourceTypeId = record.getInt("dataSourceTypeId")
                                    }
                                }
                                // The lambda captures this record's DataSource, which is the
                                // object the row hands to updateDataSource when tapped.
                                item {
                                    DataSourceListItem(
                                        ds = dataSource,
                                        dataSourcesModel = dataSourcesModel,
                                        appViewModel = appViewModel
                                    )
                                }
                            }
                        } catch(_: Exception) {
                        }
                    }
                }
            }
        }
    }

    // Bottom strip holding the help button on the left and the add button on the right.
    Box(Modifier.fillMaxHeight(1f).padding(8.dp), contentAlignment = Alignment.CenterEnd) {
        Row(
            Modifier,
            verticalAlignment = Alignment.Top
        ) {
            // The 81% width column pushes the add button toward the right edge.
            Column(Modifier.fillMaxWidth(0.81f), horizontalAlignment = Alignment.Start) {
                // The help button shows only while showHelp is false.
                if (showHelp == false) {
                    FloatingActionButton(
                        onClick = {
                            uriHandler.openUri(HostNameProvider.hostWebServer + "/help?topicId=downloadDataSourceSoftware")
                        },
                        modifier = Modifier.padding(start = 16.dp),
                        shape = CircleShape,
                        containerColor = MaterialTheme.colorScheme.surface,
                        content = {
                            Icon(
                                imageVector = Icons.Rounded.Help,
                                modifier = Modifier.padding(8.dp),
                                contentDescription = "Help"
                            )
                        }
                    )
                }
            }
            Column {
                // Add is offered only while the list itself is visible.
                if (detailsVisible == false) {
                    FloatingActionButton(
                        shape = CircleShape,
                        containerColor = Color(0, 95, 191),
                        onClick = {
                            dataSourcesModel.updateOpenAlertDialog(false)
                            dataSourcesModel.updateShowNewDsSheet(true)
                            dataSourcesModel.updateDataSource(DataSource())
                            dsName = ""
                            dsDestination = ""
                            dsUsername = ""
                            dsPassword = ""
                        },
                        content = {
                            Icon(imageVector = Icons.Rounded.Add, contentDescription = "Add")
                        }
                    )
                }
            }
        }
    }

    // The add/edit sheet. Its title, delete icon and Save call all depend on whether
    // selectedDataSource.id is above zero.
    if (showNewDsSheet == true) {
        ModalBottomSheet(
            onDismissRequest = {
                dataSourcesModel.updateShowNewDsSheet(false)
                dataSourcesModel.updateDataSource(DataSource())
            },
            modifier = Modifier.fillMaxHeight().padding(top = 64.dp),
            sheetState = addNewDsSheetState
        ) {
            // The whole form scrolls vertically inside the sheet.
            Box(
                Modifier.fillMaxHeight(1f).verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopEnd
            ) {
                Row(Modifier.fillMaxHeight(1f)) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(0.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Row {
                            Column(Modifier.fillMaxWidth(0.12f), horizontalAlignment = Alignment.CenterHorizontally) {
                                // Hides the sheet with its animation first. Only after that
                                // coroutine completes, and only if the sheet really ended hidden,
                                // are the flag and selection cleared. Clearing the flag first
                                // would remove the sheet at once, with no hide animation.
                                IconButton(
                                    onClick = {
                                        coroutineScope.launch { addNewDsSheetState.hide() }.invokeOnCompletion {
                                            if (!addNewDsSheetState.isVisible) {
                                                dataSourcesModel.updateShowNewDsSheet(false)
                                                dataSourcesModel.updateDataSource(DataSource())
                                            }
                                        }
                                    },
                                    content = {
                                        Icon(
                                            painter = painterResource(id = R.drawable.baseline_chevron_left_24),
                                            contentDescription = "Back Button",
                                            tint = Color.Unspecified
                                        )
                                        Text("Back", color = Color.White, style = MaterialTheme.typography.labelSmall)
                                    }
                                )
                            }
                            Column(Modifier.fillMaxWidth(0.75f)) {
                                var action = ""
                                // The title follows the id rule: above zero gives Edit Data
                                // Source, anything else gives Add New Data Source.
                                if (selectedDataSource.id > 0) {
                                    action = "Edit Data Source"
                                } else {
                                    action = "Add New Data Source"
                                }
                                Text(
                                    text = action,
                                    Modifier.padding(top = 12.dp)
                                )
                            }
                            // Delete is offered only for existing records. The icon only opens the
                            // confirmation dialog; it does not delete anything itself.
                            if (selectedDataSource.id > 0) {
                                Column(Modifier.fillMaxWidth(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                    IconButton(
                                        onClick = {
                                            dataSourcesModel.updateOpenAlertDialog(true)
                                        },
                                        content = {
                                            Icon(
                                                imageVector = Icons.Rounded.Delete,
                                                tint = Color.Red,
                                                contentDescription = "Delete"
                                            )
                                        }
                                    )
                                }
                            }
                        }
                        Row(
                            Modifier
                                .fillMaxHeight(0.75f)
                                .padding(16.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(
                                Modifier
                                    .fillMaxSize()
                                    .padding(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Top
                            ) {
                                // Each field is editable only in SaveState.NONE. The Required text
                                // is just a label: the Save handler sends dsName as typed, empty
                                // or not.
                                OutlinedTextField(
                                    value = dsName,
                                    onValueChange = {
                                        dsName = it
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = (savingRecordState == SaveState.NONE),
                                    label = { Text("Name") },
                                    supportingText = { Text("Required") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                    singleLine = true
                                )
                                OutlinedTextField(
                                    value = dsDestination,
                                    onValueChange = {
                                        dsDestination = it
                                    },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                                    enabled = (savingRecordState == SaveState.NONE),
                                    label = { Text("Destination") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                    singleLine = true
                                )
                                OutlinedTextField(
                                    value = dsUsername,
                                    onValueChange = {
                                        dsUsername = it
                                    },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                                    enabled = (savingRecordState == SaveState.NONE),
                                    label = { Text("Username") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                    singleLine = true
                                )
                                // The mask hides the password on screen only. dsPassword holds the
                                // plain text, and that text is what goes into the save JSON.
                                OutlinedTextField(
                                    value = dsPassword,
                                    onValueChange = {
                                        dsPassword = it
                                    },
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                                    enabled = (savingRecordState == SaveState.NONE),
                                    label = { Text("Password") },
                                    visualTransformation = PasswordVisualTransformation(),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                    singleLine = true
                                )
                                // Label colour is surfaceTint while saving and tertiary otherwise.
                                // The two radio labels below repeat the same choice inline.
                                var at: Color
                                if (savingRecordState == SaveState.INPROGRESS) {
                                    at = MaterialTheme.colorScheme.surfaceTint
                                } else {
                                    at = MaterialTheme.colorScheme.tertiary
                                }
                                Text(text = "Authentication Type", Modifier.padding(16.dp), color = at)
                                Row(
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Each radio writes both selectedOption and
                                    // selectedDataSource.authenticationType, for the reason noted
                                    // above. On a new record, the object written is the fresh
                                    // DataSource currently held in the model's dataSource flow.
                                    RadioButton(
                                        selected = selectedOption == "digest",
                                        onClick = {
                                            selectedOption = "digest"
                                            selectedDataSource.authenticationType = "digest"
                                        },
                                        enabled = (savingRecordState == SaveState.NONE)
                                    )
                                    Text(
                                        text = "Digest",
                                        Modifier.padding(end = 28.dp),
                                        color = if (savingRecordState == SaveState.INPROGRESS) {
                                            MaterialTheme.colorScheme.surfaceTint
                                        } else {
                                            MaterialTheme.colorScheme.tertiary
                                        }
                                    )

                                    RadioButton(
                                        selected = selectedOption == "basic",
                                        onClick = {
                                            selectedOption = "basic"
                                            selectedDataSource.authenticationType = "basic"
                                        },
                                        enabled = (savingRecordState == SaveState.NONE)
                                    )
                                    Text(
                                        text = "Basic",
                                        Modifier.padding(0.dp),
                                        color = if (savingRecordState == SaveState.INPROGRESS) {
                                            MaterialTheme.colorScheme.surfaceTint
                                        } else {
                                            MaterialTheme.colorScheme.tertiary
                                        }
                                    )
                                }
                                HorizontalDivider(Modifier.padding(top = 24.dp), thickness = 2.dp)
                            }
                        }
                        // FAILED shows the text from saveMessage. Fields and Save stay disabled in
                        // this state until Cancel resets it to NONE.
                        if (savingRecordState == SaveState.FAILED) {
                            Row(
                                modifier = Modifier.height(52.dp).padding(start = 8.dp, end = 8.dp),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    text = saveResultsMessage.toString(),
                                    Modifier.weight(1f),
                                    color = Color(0xffcf6679), //Red
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        // OK leaves the sheet open with the fields locked and no Save button,
                        // until Cancel resets the state.
                        if (savingRecordState == SaveState.OK) {
                            Row(
                                modifier = Modifier.height(52.dp).padding(start = 8.dp, end = 8.dp),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // The toast is raised once each time the state becomes OK. The row
                                // itself stays empty.
                                LaunchedEffect(Unit) { Toast.makeText(context, "Saved Data Source!", Toast.LENGTH_LONG).show() }
                            }
                        }
                        // DELETED also leaves the sheet open and locked. Nothing in this file
                        // closes the sheet on delete; it closes only through Back, dismissal or
                        // Cancel.
                        if (savingRecordState == SaveState.DELETED) {
                            Row(
                                modifier = Modifier.height(52.dp).padding(start = 8.dp, end = 8.dp),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // The same applies to the deleted state. The toast is raised once
                                // each time the state becomes DELETED.
                                LaunchedEffect(Unit) { Toast.makeText(context, "Deleted Data Source!", Toast.LENGTH_LONG).show() }
                            }
                        }
                        // The confirmation dialog is drawn from inside the sheet, so it can appear
                        // only while the sheet is open.
                        if (openAlertDialog == true) {
                            DeleteConfirmation(dataSourcesModel, appViewModel)
                        }
                        Row(
                            Modifier
                                .fillMaxHeight(1f)
                                .padding(16.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Column(
                                Modifier
                                    .fillMaxWidth(0.5f)
                                    .padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Top
                            ) {
                                // Cancel is the only handler here that returns savingRecordState
                                // to NONE, which re-enables the fields and brings back Save. It
                                // also closes the sheet without animation, blanks the form and
                                // closes any open dialog.
                                OutlinedButton(
                                    onClick = {
                                        dataSourcesModel.updateShowNewDsSheet(false)
                                        dataSourcesModel.updateSavingState(SaveState.NONE)
                                        dataSourcesModel.updateDataSource(DataSource())
                                        dsName = ""
                                        dsDestination = ""
                                        dsUsername = ""
                                        dsPassword = ""
                                        dataSourcesModel.updateOpenAlertDialog(false)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    content = { Text("Cancel") }
                                )
                            }
                            Column(
                                Modifier
                                    .fillMaxSize(1f)
                                    .padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Top
                            ) {
                                // Shown only while saving, and its click does nothing. Its size is
                                // pinned to the first measurement, so the button keeps that width
                                // and height for as long as it is shown.
                                if (savingRecordState == SaveState.INPROGRESS) {
                                    OutlinedButton(
                                        onClick = { },
                                        modifier = Modifier
                                            .height(42.dp)
                                            .padding(top = 2.dp)
                                            .fillMaxWidth()
                                            .then(if (buttonSize != DpSize.Zero) Modifier.size(buttonSize) else Modifier)
                                            .onSizeChanged { newSize ->
                                                // Keep the first measured size while saving
                                                if (buttonSize == DpSize.Zero) {
                                                    // The first measured pixel size is stored as dp, and
                                                    // from then on the then() call above applies
                                                    // Modifier.size with it. For example, a measured
                                                    // width of 300 px at density 2.0 is stored as 150
                                                    // dp.
                                                    buttonSize = with(density) { newSize.toSize().toDpSize() }
                                                }
                                            },
                                        content = { Text("Saving...") }
                                    )
                                }
                                // Save sets INPROGRESS before calling the model, so the next
                                // recomposition already locks the fields and swaps Save for the
                                // Saving button.
                                if (savingRecordState == SaveState.NONE) {
                                    Button(
                                        onClick = {
                                            dataSourcesModel.updateSavingState(SaveState.INPROGRESS)
                                            if (selectedDataSource.id > 0) {
                                                val newDs = JSONObject()
                                                newDs.put("name", dsName)
                                                newDs.put("id", selectedDataSource.id)
                                                newDs.put("type", 1)
                                                newDs.put("destination", dsDestination)
                                                newDs.put("username", dsUsername)
                                                newDs.put("password", dsPassword)
                                                // Lowercased with Locale.ROOT so the result does not
                                                // depend on the device language; a stored Digest is
                                                // sent as digest.
                                                newDs.put("authenticationType", selectedOption.lowercase(Locale.ROOT))
                                                dataSourcesModel.updateDataSource(appViewModel.accessToken, newDs)
                                            } else {
                                                val newDs = JSONObject()
                                                newDs.put("name", dsName)
                                                newDs.put("type", 1)
                                                newDs.put("destination", dsDestination)
                                                newDs.put("username", dsUsername)
                                                newDs.put("password", dsPassword)
                                                newDs.put("authenticationType", selectedOption.lowercase(Locale.ROOT))
                                                dataSourcesModel.addDataSource(appViewModel.accessToken, newDs)
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        content = { Text("Save") }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One row of the list, plus its own connection test sheet. The sheet's open flag is local to this
 * row, but testState and testResults come from the shared model, so every row's sheet shows the
 * same test status.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataSourceListItem(ds: DataSource, 
                       dataSourcesModel: DataSourcesModel,
                       appViewModel: AppViewModel) {
    var showConnectionSheet by remember { mutableStateOf(false) }
    val scope                   = rememberCoroutineScope()
    // Uses the default sheet state, so this sheet may rest half open, unlike the add/edit sheet.
    val connectionSheetState    = rememberModalBottomSheetState()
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
                    // Selects this row's record and opens the add/edit sheet in the same handler.
                    // The sheet therefore first draws with this record, and the form effect seeds
                    // the fields from it when the id is above zero.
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
                    // Resets the shared test state to IDLE before opening the sheet. A result left
                    // over from this or another row is then not shown, and Start Test is offered
                    // instead.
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

                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "description", Modifier.fillMaxWidth(1f).padding(
                        start = 16.dp, bottom = 0.dp))
                }

            }
        }
    }

    if (showConnectionSheet) {

        // Dismissal resets the test state and the shared selection. Clearing the selection here
        // also affects the add/edit sheet, which reads the same flow.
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
                                    IconButton(
                                        onClick = {
                                            scope.launch {
                                                // Hides with animation, then clears the flag and the
                                                // selection only if the sheet ended hidden.
                                                // testState is left as it was; the Test button
                                                // resets it before the sheet opens again.
                                                connectionSheetState.hide()
                                            }.invokeOnCompletion {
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
                                    // The header shows the record's dataSourceType string as
                                    // copied from the list JSON.
                                    Text("${ds.dataSourceType}", modifier = Modifier.padding(top = 14.dp),
                                        style = MaterialTheme.typography.bodyLarge)
                                }
                                Row (
                                ){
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

                                    // Only the first character changes: digest becomes Digest,
                                    // while Basic or an empty string stay as they are.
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
                                    // INPROGRESS shows a spinner until the model changes
                                    // testState. Back here only sets IDLE in the model and calls
                                    // nothing else, which brings the Start Test button back.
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

                                    // Start Test sets INPROGRESS before calling testConnection
                                    // with the access token and this row's DataSource, so the
                                    // spinner shows at once.
                                    Row {
                                        Column(
                                            modifier = Modifier.padding(8.dp).fillMaxWidth(1f),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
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

                                    // FAILED shows testResults in red and offers no retry button.
                                    // Dismissing the sheet or pressing Test again resets the state
                                    // to IDLE.
                                    Row {
                                        Column(
                                            modifier = Modifier
                                                .padding(top = 24.dp)
                                                .fillMaxWidth(1f),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            Text(
                                                "$testResults",
                                                color = Color(0xFFCF6679)
                                            )
                                        }
                                    }
                                }
                                // Success
                                if (testState == TestConnState.OK) {

                                    // The check button closes the sheet by clearing the flag
                                    // directly, with no hide animation, and resets the test state.
                                    // Unlike the other exits, it leaves the selected record alone.
                                    Row {
                                        Column(
                                            modifier = Modifier.padding(top = 24.dp).fillMaxWidth(1f),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            Text("Connection Successful!",
                                                fontSize = 24.sp)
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
                        Spacer(modifier = Modifier
                            .height(8.dp))

                    }

                }

            }


        }

    }

}

// Details panel for a single data source: name, type, destination and
// authentication type. Back navigation closes the panel.
@Composable
fun DataSourceDetailsScreen(ds: JSONObject?, dataSourcesModel: DataSourcesModel) {

    // BackHandler(true) is enabled for as long as this panel is composed, and it only clears the
    // details flag.
    BackHandler(true) {
        dataSourcesModel.updateShowDetails(false)
    }
    Box(
        modifier = Modifier
            .fillMaxHeight(0.85f),
        contentAlignment = Alignment.TopEnd
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxHeight(1f)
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
                        .padding(
                            horizontal = 0.dp,
                            vertical = 8.dp
                        )
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxHeight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row() {
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.3f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = "Name:",
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                // With a null ds, the safe call yields null and toString() turns
                                // it into the text null. The same holds for the rows below.
                                Text(
                                    text = ds?.getString("dataSourceName").toString(),
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }

                        }
                        Row() {
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.3f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = "Type:",
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = ds?.getString("dataSourceType").toString(),
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                        Row() {
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.3f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = "Destination:",
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = ds?.getString("destination").toString(),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                        Row() {
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.3f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = "Auth Type:",
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                // Same first-letter capitalisation as the test sheet, so digest
                                // shows as Digest. A null ds or a null value prints null.
                                Text(
                                    text = ds?.getString("authenticationType")?.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }.toString(),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Confirm deletes the id read from dataSourcesModel.dataSource at the moment of the click, so the
 * dialog must be opened while the record to delete is still selected. Confirm does not clear
 * openAlertDialog itself; Cancel and dismissal do.
 */
@Composable
fun DeleteConfirmation(dataSourcesModel: DataSourcesModel,
                       appViewModel: AppViewModel) {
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

/**
 * Shows one web page in a modal sheet with square corners. A 400 dp white box holds a lazy column
 * whose only item is WebViewItem.
 */
@Composable
fun ScrollableWebview() {

    val lazyListState = rememberLazyListState()

    val url = "https://www.nytimes.com"

    // Default sheet state, so this sheet can rest half expanded.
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

            Box(
                modifier = Modifier
                    .background(Color.White)
                    .height(400.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The column has a single item, which is the web page.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White),
                    state = lazyListState,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    userScrollEnabled = true
                ) {
                    item {
                        WebViewItem(url)
                    }
                }
            }
        }
}

// A web page shown inside the layout.
@Composable
fun WebViewItem(url: String) {
    // The factory runs once, when the view is first created, and it is the only place loadUrl is
    // called. With no update block, a later url argument does not reload the page.
    AndroidView(factory = { context -> WebView(context).apply { loadUrl(url) } }, modifier = Modifier.fillMaxWidth().height(400.dp))
}
