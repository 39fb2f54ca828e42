/*
 * Builds the logged-in main shell: a scaffold with a weather top bar, a four-item bottom bar, and
 * a content area chosen by appViewModel.navBarLocation. Tapping a bar item writes its index into
 * appViewModel, and the shell recomposes to show the matching screen. Once the connector login
 * flag turns true, an effect requests weather and data sources with the access token. HomeScreen
 * also requests data sources, but only while none are loaded. exitApp clears login state across
 * the view models and navigates back to Login.
 */
package com.veldazo.viewbuilder.ui

import kotlinx.serialization.Serializable
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.veldazo.viewbuilder.R
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.query.QueryModel
import com.veldazo.viewbuilder.model.weather.WeatherViewModel
import com.veldazo.viewbuilder.ui.alarms.Alarms
import com.veldazo.viewbuilder.ui.query.QueryScreen
import com.veldazo.viewbuilder.ui.settings.SettingsScreen
import com.veldazo.viewbuilder.ui.weather.WeatherBox

/**
 * A serializable singleton that shares its name with the composable function below; the two are
 * separate declarations.
 */
@Serializable
object BottomNavigationBar

/**
 * Root composable of the logged-in area. It receives every view model so that it can hand them on
 * to whichever tab screen navBarLocation selects.
 */
@Composable
fun BottomNavigationBar(
    appViewModel: AppViewModel,
    navController: NavController,
    loginViewModel: LoginViewModel,
    weatherViewModel: WeatherViewModel,
    dataSourcesModel: DataSourcesModel,
    alarmsModel: AlarmsModel,
    queryModel: QueryModel
)
{

    // initialize to some value
    val selectedNavigationIndex = rememberSaveable { mutableIntStateOf(0) }
    // When the user is not logged in, this navigates to Login and returns before the items,
    // effects or scaffold are composed. Only the saveable index above has been created by then.
    if (!loginViewModel.isLoggedIn) {
        navController.navigate(Login)
        return
    }

    // List position is the tab index: Home 0, Alarms 1, Query 2, Settings 3. These match the first
    // four branches of the when below, so reordering the list also needs the branches reordered.
    val navigationItems = listOf(
        NavigationItem(
            title = "Home",
            icon = Icons.Default.Home,
        ),
        NavigationItem(
            title = "Alarms",
            icon = Icons.Default.Notifications,
        ),
        NavigationItem(
            title = "Query",
            icon = Icons.Default.Search,
        ),
        NavigationItem(
            title = "Settings",
            icon = Icons.Default.Settings,
        )
    )

    DisposableEffect(Unit) {
        onDispose {
        }
    }
    // The connector's token arrives after Login has left, so the weather is asked for here.
    LaunchedEffect(appViewModel.isConnectorLoggedIn) {
        // The weather call is gated only on apiKey being present. Latitude, longitude and units
        // are read from the same settings object in the same call.
        val settings = loginViewModel.generalSettings
        if (appViewModel.isConnectorLoggedIn && settings.has("apiKey")) {
            weatherViewModel.getWeather(appViewModel.accessToken, settings.getString("apiKey"), settings.getDouble("latitude"), settings.getDouble("longitude"), settings.getString("units"))
        }
        // Whichever tab is open by then, the data sources are loaded with that token too.
        if (appViewModel.isConnectorLoggedIn && dataSourcesModel.dataSources.value == null) {
            // This is skipped when a list is already held, for example one that HomeScreen fetched
            // first.
            dataSourcesModel.getDataSources(appViewModel.accessToken)
        }
    }
    Scaffold(
        topBar = {

            VbAppBar(weatherViewModel, appViewModel, loginViewModel)

        },
        bottomBar = {

            BottomAppBar(
                containerColor = MaterialTheme.colorScheme.background,
            ) {
                // The local selectedNavigationIndex is passed along, but each item's highlight is
                // read from appViewModel.navBarLocation.
                BottomNavigationBarItems(navigationItems, selectedNavigationIndex, appViewModel)
            }

        },
    ) { padding -> Column(modifier = Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) { when (appViewModel.navBarLocation) {
        // The branch is picked from the index stored by the bar. For example, tapping Query stores
        // 2, so branch 2 renders QueryScreen. Any value outside 0 to 4 falls to the Route Not
        // Found text.
        0 -> HomeScreen(loginViewModel, dataSourcesModel, appViewModel, alarmsModel)
        1 -> Alarms(loginViewModel, appViewModel, dataSourcesModel, alarmsModel)
        2 -> QueryScreen(queryModel = queryModel, loginViewModel = loginViewModel, dataSourcesModel = dataSourcesModel, appViewModel = appViewModel)
        3 -> SettingsScreen(navController = navController, loginViewModel = loginViewModel, appViewModel = appViewModel, weatherViewModel = weatherViewModel, dataSourcesModel = dataSourcesModel, alarmsModel = alarmsModel)
        4 -> TestScreen()
        else -> Text(text = "Route Not Found", modifier = Modifier.padding(8.dp))}
}  } }

/**
 * The Home tab shows a welcome line with the user name, a remote image, and a button that opens
 * the web sign-in page carrying the current access token.
 */
@Composable
fun HomeScreen(loginViewModel: LoginViewModel, dataSourcesModel: DataSourcesModel, appViewModel: AppViewModel, alarmsModel: AlarmsModel)
{
    // The effect runs once per entry and again when the connector's access token arrives.
    // Data sources are fetched only when none are loaded yet, so returning to Home reuses them.
    val dataSourcesJSON = dataSourcesModel.dataSources.collectAsState().value
    // The null check inside reads the dataSourcesJSON captured by the composition that launched
    // the effect, not a value read when the block runs.
    LaunchedEffect(appViewModel.accessToken) {
        println("Do once::welcome")
        // While the token is still empty, no request is made. A later token change relaunches the
        // effect, and the request goes out then.
        if (dataSourcesJSON == null && appViewModel.accessToken.isNotEmpty()) {
            Log.d("HomeScreen getting ds", "requesting data sources")
            dataSourcesModel.getDataSources(appViewModel.accessToken)

        }
    }

    // LocalUriHandler is a composition local, so it has to be read here during composition; the
    // onClick lambda cannot read it.
    val handler = LocalUriHandler.current
    // Stacks a top spacer, the welcome text, the image and the sign-in button vertically, each row
    // sized by a fraction of the available height.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Column(modifier = Modifier.fillMaxHeight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Spacer(modifier = Modifier.height(64.dp))
        Row(modifier = Modifier.fillMaxHeight(.2f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) { Text(text = "Welcome\n${loginViewModel.user}!", textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineLarge) }
        }
        Row(modifier = Modifier
            .fillMaxHeight(.7f)
            .padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Coil loads the image asynchronously from the network URL given as the model.
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) { AsyncImage(alignment = Alignment.Center, modifier = Modifier.fillMaxHeight(.8f), contentDescription = "Translated description of what the image contains", model = "https://www.vendor.example/content/images/view-builder-cloud-md-min.png") }
        }
        Row(modifier = Modifier
            .fillMaxSize()
            .padding(8.dp), horizontalArrangement = Arrangement.Center,verticalAlignment = Alignment.Top) { OutlinedButton(modifier = Modifier
            .height(80.dp)
            .width(180.dp), onClick = {
            // launch your desired URL
            handler.openUri("${HostNameProvider.hostWebServer}/sign-in?lang=en-US&token=${appViewModel.accessToken}")
        }) { Text(stringResource(R.string.action_sign_in), color = SignInBtnTxtColor) }
        }
    }}
}





/**
 * The top app bar, whose title slot is filled entirely by WeatherBox using the surface colour from
 * the current theme.
 */
@Composable
fun VbAppBar(weatherViewModel: WeatherViewModel, appViewModel: AppViewModel, loginViewModel: LoginViewModel)
{
    weatherViewModel.getCurrentWeather().collectAsState()
    var topAppBarColors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)

    TopAppBar(
        title = {
            WeatherBox(weatherViewModel = weatherViewModel, appViewModel = appViewModel, loginViewModel = loginViewModel)
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(0.dp), colors = topAppBarColors,)
}

/**
 * A plain function, not a composable, so it can run from a click handler. It resets the login
 * flags, resets the tab to 0 so the next login opens Home, clears entries, and navigates to Login.
 * After that it closes the socket and clears the stored login in appViewModel and
 * weatherViewModel.
 */
fun exitApp(navController: NavController, loginViewModel: LoginViewModel, appViewModel: AppViewModel, weatherViewModel: WeatherViewModel)
{
    loginViewModel.updateLoggedInStatus(false)
    loginViewModel.updateRequiresVerification(false)
    appViewModel.updateNavBarLocation(0)
    loginViewModel.clearLoginAndEntries()
    navController.navigate(Login)
    appViewModel.closeSocket()
    appViewModel.clearLogin()
    weatherViewModel.clearLogin()
}

/**
 * One bar item per tab; selecting one shows that tab.
 */
@Composable
fun RowScope.BottomNavigationBarItems(navigationItems: List<NavigationItem>, selectedNavigationIndex: MutableIntState, appViewModel: AppViewModel) {
    // Each click writes the index to both the local saveable state and appViewModel. Only the
    // appViewModel value drives selection and the screen shown.
    navigationItems.forEachIndexed { index, item ->
        NavigationBarItem(
            selected = appViewModel.navBarLocation == index,
            onClick = {
                selectedNavigationIndex.intValue = index
                appViewModel.updateNavBarLocation(index)
            },
            icon = { Icon(item.icon, contentDescription = item.title) },
            label = { Text(item.title) }
        )
    }
}
