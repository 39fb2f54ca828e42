package com.veldazo.viewbuilder.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.veldazo.viewbuilder.R
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.weather.WeatherViewModel

@Composable
fun ErrorScreen(
    modifier: Modifier = Modifier,
    loginViewModel: LoginViewModel,
    navController: NavController
) {

    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
    ) {

        Image(
            painter = painterResource(id = R.drawable.ic_connection_error),
            contentDescription = ""
        )

        Text(
            text = stringResource(R.string.loading_failed),
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.tertiary
        )

        // Retry goes back to the Login route rather than repeating the failed request.
        Button(
            onClick = { navController.navigate(Login) }, modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
        ) {
            Text(text = stringResource(id = R.string.retry))
        }
    }


}

fun logIntoServices(
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel,
    navController: NavController,
    weatherViewModel: WeatherViewModel,
    username : String,
    password : String
) {
    // Runs only when the app login has succeeded but the connector session has not yet been set
    // up.
    if (loginViewModel.isLoggedIn() && !appViewModel.isConnectorLoggedIn()) {

    navController.navigate(BottomNavigationBar)
    // The host is read once, so the socket and the connector auth target the same host.
    val hostName = HostNameProvider.getHostNameConnector()
    // The socket is opened with the user id from the login before the connector is authenticated
    // with the same credentials.
    appViewModel.connectToSocket(loginViewModel.getUserId(), hostName)
    appViewModel.connectorAuth(
        hostName,
        username,
        password
    )
}


    System.out.println("isConnectorLoggedIn:"+appViewModel.isConnectorLoggedIn()+" isLoggedIn: "+loginViewModel.isLoggedIn())

    // Both flags are read again after the block above, so weather is loaded only once both logins
    // report success.
    if (appViewModel.isConnectorLoggedIn() && loginViewModel.isLoggedIn()) {
        navController.navigate(BottomNavigationBar)

        // Weather is fetched only when the general settings hold an "apiKey".
        if (loginViewModel.getGeneralSettings().has("apiKey")){
            //get weather info
            var weatherApiKey = loginViewModel.getGeneralSettings().getString("apiKey")
            var long = loginViewModel.getGeneralSettings().getDouble("longitude")
            var lat = loginViewModel.getGeneralSettings().getDouble("latitude")
            var units = loginViewModel.getGeneralSettings().getString("units")
            weatherViewModel.getWeather(appViewModel.accessToken, weatherApiKey, lat, long, units)
        }
    }
}
