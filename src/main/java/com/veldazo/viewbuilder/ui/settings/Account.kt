/*
 * Draws an account settings screen with a header, a list of user limits and a dialog of data
 * source limits. The header's back arrow writes "Settings" into the app view model's settings
 * screen location, and the header title reads that same location. The user limit rows read their
 * values from the login view model each time they are composed. A remembered boolean in Account
 * decides whether DataSourceDialog is shown. The info button sets it, and closing the dialog
 * clears it through the onDismissRequest callback passed down to the card content.
 * AlertDialogExample is a separate warning dialog built from a title, a text and a dismiss
 * callback.
 */
package com.veldazo.viewbuilder.ui.settings

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController

import com.veldazo.viewbuilder.R
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.weather.WeatherViewModel

/**
 * Builds the screen as two stacked boxes and draws the data source dialog on top while the
 * remembered flag is true. The header box takes 6% of the available height and the body box takes
 * 85%. Account emits these boxes without a wrapping layout of its own, so the caller's layout
 * decides how they are arranged. The login view model supplies every limit shown. The app view
 * model is both read for the header title and written by the back arrow.
 */
@Composable
fun Account(
    modifier: Modifier = Modifier,
    navController: NavController,
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel,
    weatherViewModel: WeatherViewModel
) {
    //Whether the data source dialog is shown
    var shouldShowDialog = remember { mutableStateOf(false) }

    // The lambda writes the same location as the header's back arrow. With enabled set to false,
    // this handler does not take system back presses.
    BackHandler(enabled = false) {
        appViewModel.updateSettingsScreenLocation("Settings")
    }

    // The header strip is 6% of the parent's height, with 8dp of top padding inside that size.
    Box(
        modifier = Modifier
            .fillMaxHeight(0.06f)
            .padding(top = 8.dp),
        contentAlignment = Alignment.CenterEnd) {
        Row(
            verticalAlignment = Alignment.Top, // Aligns text to the top
            horizontalArrangement = Arrangement.Start // Aligns text to the start
        ) {
            // Tapping the arrow sets the location to "Settings". The title beside it reads that
            // same property, so the arrow and the title stay consistent with each other.
            IconButton(
                onClick = {
                    appViewModel.updateSettingsScreenLocation("Settings")
                }
            ) {
                Icon(
                    Icons.Filled.ArrowBack,
                    contentDescription = "Localized description"
                )
            }
            // Shows the current settings location as the heading rather than a fixed label.
            Text(text = appViewModel.settingsScreenLocation, style = MaterialTheme.typography.headlineSmall)
        }
    }

    // The body is 85% of the parent's height. Its content is aligned to the top end of this box.
    Box(
        modifier = Modifier
            .fillMaxHeight(0.85f),
        contentAlignment = Alignment.TopEnd // Aligns the Row to the top end
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight(1f), // Fill the height of the box
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Stacks the limit rows, then adds an 8dp spacer below them. There is no scroll
            // modifier here, so rows that do not fit in the 85% box are not reachable by
            // scrolling.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The 8dp vertical padding separates the limit block from the header. The
                // horizontal padding is zero, so the rows span the full width.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 8.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ){
                    Row {
                        // Each row below uses the same sizing. The leading icon takes a tenth of
                        // the width and the text takes eight tenths. The fractions apply to the
                        // space the Row still has free when it measures each child. On a 400dp
                        // row, the icon is about 39dp plus its 8dp end padding. The text then gets
                        // 0.8 of the roughly 353dp that remain.
                        Column(
                            modifier = Modifier
                                .padding(4.dp)
                                .fillMaxWidth()
                                .align(Alignment.CenterVertically),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            //Used for Data Source limit dialog
                            Row(
                                modifier = Modifier
                                    .padding(4.dp)
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start

                            ){
                                // The 3dp bottom padding lifts the icon slightly, which helps line
                                // it up with the headline text.
                                Icon(
                                    Icons.Filled.List, "description",
                                    Modifier
                                        .padding(end = 8.dp, bottom = 3.dp)
                                        .fillMaxWidth(0.1f)
                                )
                                // The label comes from a string resource, so it follows the device
                                // language. The other rows use fixed English text.
                                Text(
                                    stringResource(R.string.dataSourceLimit) + ":",
                                    modifier = Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.headlineSmall
                                )
                                //On click open Dialog
                                IconButton(
                                    onClick = {
                                        //Open Dialog Screen
                                        shouldShowDialog.value = true
                                    },
                                    modifier = Modifier.padding(0.dp)
                                ) {
                                    // This button and its tint are the only interactive part of
                                    // the limit list. Tapping it sets the flag, and the dialog
                                    // then appears at the end of Account on the next
                                    // recomposition.
                                    Icon(
                                        Icons.Filled.Info,
                                        contentDescription = "Localized description",
                                        tint = MaterialTheme.colorScheme.tertiaryContainer
                                    )
                                }
                            }

                            //Admin user limit shown to user
                            Row(
                                modifier = Modifier
                                    .padding(4.dp)
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start

                            ){
                                // The icon is the same for all four user limit rows. Only the text
                                // tells the rows apart.
                                Icon(
                                    Icons.Filled.Person, "description",
                                    Modifier
                                        .padding(end = 8.dp, bottom = 3.dp)
                                        .fillMaxWidth(0.1f)
                                )
                                // The limit is joined into the string through its string form, so
                                // the row shows whatever text the value converts to.
                                Text(
                                    "Admin User Limit: " + loginViewModel.adminUserLimit,
                                    modifier = Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.headlineSmall
                                )
                            }
                            //Operator user limit shown to user
                            Row(
                                modifier = Modifier
                                    .padding(4.dp)
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start

                            ){
                                // Same layout as the admin row, with the operator limit instead.
                                Icon(
                                    Icons.Filled.Person, "description",
                                    Modifier
                                        .padding(end = 8.dp, bottom = 3.dp)
                                        .fillMaxWidth(0.1f)
                                )
                                // Reads the operator limit from the login view model each time
                                // this row is composed.
                                Text(
                                    "Operator User Limit: " + loginViewModel.operatorUserLimit,
                                    modifier = Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.headlineSmall
                                )
                            }
                            //Engineer user limit shown to user
                            Row(
                                modifier = Modifier
                                    .padding(4.dp)
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start

                            ){
                                // Same layout as the admin row, with the engineer limit instead.
                                Icon(
                                    Icons.Filled.Person, "description",
                                    Modifier
                                        .padding(end = 8.dp, bottom = 3.dp)
                                        .fillMaxWidth(0.1f)
                                )
                                // Reads the engineer limit from the login view model each time
                                // this row is composed.
                                Text(
                                    "Engineer User Limit: " + loginViewModel.engineerUserLimit,
                                    modifier = Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.headlineSmall
                                )
                            }
                            //Standard user limit shown to user
                            Row(
                                modifier = Modifier
                                    .padding(4.dp)
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ){
                                // Same layout as the admin row, with the standard limit instead.
                                Icon(
                                    Icons.Filled.Person, "description",
                                    Modifier
                                        .padding(end = 8.dp, bottom = 3.dp)
                                        .fillMaxWidth(0.1f)
                                )
                                // Reads the standard limit from the login view model each time
                                // this row is composed.
                                Text(
                                    "Standard User Limit: " + loginViewModel.standardUserLimit,
                                    modifier = Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.headlineSmall
                                )
                            }
                            //Shows the current Software Version
                            Row(
                                modifier = Modifier
                                    .padding(4.dp)
                                    .fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ){
                                // A settings icon marks this row as app information rather than a
                                // user limit.
                                Icon(
                                    Icons.Filled.Settings, "description",
                                    Modifier
                                        .padding(end = 8.dp, bottom = 3.dp)
                                        .fillMaxWidth(0.1f)
                                )
                                // The version is written into the text here, not read from a view
                                // model.
                                Text(
                                    "Software Version: 1.0.8",
                                    modifier = Modifier.fillMaxWidth(0.8f),
                                    style = MaterialTheme.typography.headlineSmall
                                )
                            }
                        }
                    }
                }
                //Creates space below the limits
                Spacer(Modifier.height(8.dp))
            }
        }
    }

    // The dialog is part of the composition only while the flag is true. Setting the flag to false
    // from any dismissal path removes it.
    if(shouldShowDialog.value) {
        // The lambda is the only code that resets the flag. Both the Dialog's own dismissal and
        // the Close button inside the content call it.
        DataSourceDialog(onDismissRequest = { shouldShowDialog.value = false }, loginViewModel)
    }
}

/**
 * Wraps the data source limit list in a platform dialog window with a rounded card. The same
 * onDismissRequest is used both for outside taps or back presses and for the content's Close
 * button.
 */
@Composable
fun DataSourceDialog(
    onDismissRequest: () -> Unit,
    loginViewModel: LoginViewModel
) {
    // Forwards dismissal to the caller instead of closing by itself. The dialog stays up until the
    // caller stops composing it.
    Dialog(onDismissRequest = { onDismissRequest() }) {
        // A fixed height of 480dp gives the content's weighted scroll area a bounded height to
        // fill.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(480.dp)
                .padding(0.dp),
            shape = RoundedCornerShape(8.dp),
        ) {
            // Passes the dismiss callback down so the Close button and the dialog dismissal share
            // one exit path.
            DataSourceDialogContent(loginViewModel, onDismissRequest)
        }
    }
}

/**
 * Shows a material alert dialog with a warning icon and the given title and text. A tap outside
 * the dialog and the Dismiss button both call onDismissRequest.
 */
@Composable
fun AlertDialogExample(
    onDismissRequest: () -> Unit,
    dialogTitle: String,
    dialogText: String,
){
    // AlertDialog does not close by itself. It stays visible for as long as the caller keeps
    // composing it.
    AlertDialog(
        onDismissRequest = {
            onDismissRequest()
        },
        confirmButton = {
            Button(
                onClick = {}
            ) {
                // The label is fixed English text rather than a string resource.
                Text("Confirm")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    onDismissRequest()
                }
            ) {
                // The label is fixed English text rather than a string resource.
                Text("Dismiss")
            }
        },
        icon = {
            Icon(
                Icons.Filled.Warning, contentDescription = "Warning"
            )
        },
        title = {
            Text(dialogTitle)
        },
        text = {
            Text(dialogText)
        }
    )
}

// The data source limits of the account, one per type, and a button that closes the dialog.
@Composable
fun DataSourceDialogContent(loginViewModel: LoginViewModel, onDismissRequest: () -> Unit) {
    // Each pair is a display name and the matching login view model value. The list order is the
    // order the lines appear in the dialog.
    val limits = listOf(
        "Niagara N4/AX" to loginViewModel.niagaraN4AxLimit, "MySQL" to loginViewModel.mySqlLimit,
        "MS SQL" to loginViewModel.msSqlLimit, "HTTP Resolver" to loginViewModel.httpResolverLimit,
        "FTP" to loginViewModel.ftpLimit, "SSH2/SFTP" to loginViewModel.ssh2SftpLimit,
        "MQTT" to loginViewModel.mqttLimit, "SkySpark" to loginViewModel.skySparkLimit,
        "AirThings" to loginViewModel.airThingsLimit, "LoRaWAN" to loginViewModel.loraWanLimit,
        "LoRaWAN Gateway" to loginViewModel.loraWanGatewayLimit, "LoRaWAN Device" to loginViewModel.loraWanDeviceLimit
    )
    // The outer column fills the card, so its height is the card's 480dp minus 16dp of padding on
    // each side.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // Uses the same string resource as the screen row's label, but without the trailing colon.
        Text(stringResource(R.string.dataSourceLimit), style = MaterialTheme.typography.headlineSmall)
        // Weight 1 gives the scroll area only the height left after the title and the button are
        // measured. This keeps Close visible while the twelve entries scroll when they do not fit.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Destructures each pair into its name and value and prints them as "name: value".
            // Each entry has 8dp of space above it.
            for ((type, limit) in limits) Text("$type: $limit", modifier = Modifier.padding(top = 8.dp))
        }
        // Calls the same callback as the dialog's own dismissal, and sits at the right end of the
        // column.
        TextButton(onClick = onDismissRequest, modifier = Modifier.align(Alignment.End)) { Text("Close") }
    }
}
