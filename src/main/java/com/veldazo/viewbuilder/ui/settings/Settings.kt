/*
 * Builds the settings area in Compose: SettingsScreen reads the string
 * appViewModel.settingsScreenLocation and shows the matching sub-screen, and SettingList is the
 * one shown for "Settings". SettingList draws settingsList as rows through SettingListItem, and
 * tapping a row writes that setting's title into the same location string. The next time
 * SettingsScreen runs, it picks the sub-screen from that title. So each title and each branch
 * label in SettingsScreen has to match exactly. The log out button resets state in three view
 * models and navigates to Login, and getSettingsList hands out the same list to other code.
 */
package com.veldazo.viewbuilder.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel
import com.veldazo.viewbuilder.model.login.GetLoginProgressState
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.weather.WeatherViewModel
import com.veldazo.viewbuilder.ui.Login

/**
 * Titles double as location strings, so "Account", "Data Sources" and "Alarms" each need a
 * matching branch in SettingsScreen. Each entry sets either a vector icon or a drawable resource
 * id, and SettingListItem draws whichever is non-null, or both if both are set.
 */
private val settingsList = listOf<Setting>(
    Setting(
        id = 1,
        title = "Account",
        icon = Icons.Filled.AccountBox,
        resource = null
    ),
    Setting(
        id = 2,
        title = "Data Sources",
        icon = Icons.Filled.List,
        resource = null
    ),
    Setting(
        id = 3,
        title = "Alarms",
        icon = null,
        resource = com.veldazo.viewbuilder.R.drawable.notifications

    )
)

@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel,
    weatherViewModel: WeatherViewModel,
    dataSourcesModel: DataSourcesModel,
    alarmsModel: AlarmsModel
    ) {

    // Matching is exact and case-sensitive. For example, tapping the Data Sources row stores "Data
    // Sources" and lands on the DataSources branch. Any other value, including a title whose
    // spelling drifts from these labels, falls to the "Route Not Found" text.
    when (appViewModel.settingsScreenLocation) {
        "Account" -> Account(modifier, navController, loginViewModel, appViewModel, weatherViewModel)
        "Data Sources" -> DataSources(modifier, navController, loginViewModel, appViewModel, dataSourcesModel)
        "Settings" -> SettingList(modifier, navController, loginViewModel, appViewModel, weatherViewModel)
        "Alarms" -> AlarmSettings(modifier, navController, loginViewModel, appViewModel, dataSourcesModel, alarmsModel)
        else -> Text(text = "Route Not Found", modifier = Modifier.padding(8.dp))
    }
}

/**
 * Lays out a title header, the tappable list of settings and a log out button. The three top-level
 * Boxes take 6%, 75% and 100% of the height available to each.
 */
@Composable
fun SettingList(
    modifier: Modifier = Modifier,
    navController: NavController,
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel,
    weatherViewModel: WeatherViewModel
) {
    Box(
        contentAlignment = Alignment.CenterEnd,
        modifier = Modifier
            .fillMaxHeight(0.06f)
            .padding(start = 8.dp)
    ) {
        // When reached through SettingsScreen, this header always reads "Settings", because that
        // is the only value routed here.
        Text(
            text = appViewModel.settingsScreenLocation,
            style = MaterialTheme.typography.headlineLarge
        )
    }
    Box(contentAlignment = Alignment.TopEnd, modifier = Modifier.fillMaxHeight(0.75f)) {
        Row(
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxHeight(1.0f)
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(0.dp)
            ) {
                // The caller's modifier is applied to these inner Rows, not to the outer Boxes.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = modifier
                ) {
                    LazyColumn(contentPadding = PaddingValues(0.dp, 0.dp)) {
                        // Rows appear in settingsList order, one SettingListItem per entry.
                        items(settingsList) { setting ->
                            SettingListItem(setting, appViewModel)
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom,
                    modifier = modifier
                ) {

                }
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxHeight(1.0f)) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .fillMaxSize()
                .padding(0.dp)
        ) {
            // Every step runs synchronously in this one click handler. It clears the logged-in and
            // verification flags, puts login progress back at EMAIL, resets the nav bar index to 0
            // and clears entries. It then navigates to Login, closes the socket and clears login
            // data in both the app and weather view models.
            OutlinedButton(
                onClick = {
                    loginViewModel.updateLoggedInStatus(false)
                    loginViewModel.updateRequiresVerification(false)
                    loginViewModel.updateGetState(GetLoginProgressState.EMAIL)
                    appViewModel.updateNavBarLocation(0)
                    loginViewModel.clearLoginAndEntries()
                    navController.navigate(route = Login)
                    appViewModel.closeSocket()
                    appViewModel.clearLogin()
                    weatherViewModel.clearLogin()
                },
                modifier = Modifier
                    .height(82.dp)
                    .width(180.dp)
            ) {
                // collectAsState subscribes to the username flow, so the label recomposes when the
                // name changes. The newline puts the name on a second line: a username of "sam"
                // gives "Log out \nsam".
                Text(
                    text = "Log out \n" + loginViewModel.username.collectAsState().value,
                    color = MaterialTheme.colorScheme.secondary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Draws one setting row, and the whole row is clickable. The optional icon takes 10% of the width,
 * the title takes 75% of what remains, and a trailing arrow fills the rest, since a Row measures
 * these children in order against the space left.
 */
@Composable
fun SettingListItem(setting: Setting, appViewModel: AppViewModel) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .padding(horizontal = 0.dp, vertical = 8.dp)
            .fillMaxWidth()
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.clickable {
                // The title is stored verbatim as the new location, so renaming a setting without
                // renaming its branch in SettingsScreen leads to "Route Not Found".
                appViewModel.updateSettingsScreenLocation(setting.title)
            }
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically)
            ) {
                Row(
                    modifier = Modifier.padding(4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    // This path is used for entries with a vector icon, which are Account and Data
                    // Sources.
                    setting.icon?.let {
                        Icon(
                            imageVector = setting.icon,
                            contentDescription = "description",
                            modifier = Modifier
                                .padding(end = 8.dp, bottom = 3.dp)
                                .fillMaxWidth(0.1f)
                        )
                    }
                    // A drawable resource id is turned into a painter here; Alarms takes this
                    // path.
                    setting.resource?.let {
                        val painter = painterResource(setting.resource)
                        Icon(
                            painter,
                            contentDescription = "description",
                            modifier = Modifier
                                .padding(end = 8.dp, bottom = 3.dp)
                                .fillMaxWidth(0.1f)
                        )
                    }

                    // The 75% fraction is taken from the width left after any icon.
                    Text(
                        text = setting.title,
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier
                            .padding(bottom = 0.dp)
                            .fillMaxWidth(0.75f)
                    )
                    // The arrow takes whatever width the title leaves, with 16dp of start padding.
                    Icon(
                        Icons.Filled.KeyboardArrowRight,
                        contentDescription = "description",
                        modifier = Modifier
                            .fillMaxWidth(1.0f)
                            .padding(start = 16.dp, bottom = 3.dp)
                    )
                }
            }
        }
    }
}

/**
 * Returns the same list instance that SettingList iterates, not a copy.
 */
fun getSettingsList(): List<Setting> {
    return settingsList
}
