package com.veldazo.viewbuilder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.weather.WeatherViewModel

// Renders nothing; the parameters are accepted but not used.
@Composable
fun LoadingScreen2(
    modifier: Modifier = Modifier,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel,
    weatherViewModel: WeatherViewModel,
    navController: NavController
) {
}

// Shows the email form once loading has finished without an error.
@Composable
fun LoadingScreen(
    modifier: Modifier = Modifier,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel,
    weatherViewModel: WeatherViewModel,
    navController: NavController
) {
    // Spans the full width so the form can be centred horizontally; the passed-in modifier is not
    // applied here.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Login form (so user can log in)
        if (!loginViewModel.appLoading && loginViewModel.errorMessage.isEmpty()) {
            // While loading, or once any error message is set, nothing is shown here; the form
            // appears only when loading has ended and the message is empty.
            EmailFormScreen(loginViewModel)
        }
    }
}
