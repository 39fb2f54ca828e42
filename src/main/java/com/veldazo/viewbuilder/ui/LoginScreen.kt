package com.veldazo.viewbuilder.ui

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.veldazo.viewbuilder.R
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.login.GetLoginProgressState
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.weather.WeatherViewModel

// Composable function for displaying the login screen content
@Composable
fun LoginScreen(modifier:Modifier = Modifier, appViewModel: AppViewModel, loginViewModel: LoginViewModel, weatherViewModel: WeatherViewModel, navController: NavController) {

    DisposableEffect(Unit) {
        onDispose { }
    }

    // State to manage the current login progress state
    val getState = loginViewModel.getState.collectAsState().value

    // State to manage back press events
    var backPressState by remember { mutableStateOf<BackPress>(BackPress.Idle) }

    // Access the current context
    val context = LocalContext.current

    // Update screen based on back press state
    LaunchedEffect(backPressState) {
        Log.d("back",getState.toString())
        if (backPressState == BackPress.Idle) {
            Log.d("idle back",getState.toString())
        }
        if (backPressState == BackPress.InitialTouch) {
            loginViewModel.updateLoginMessage("")
            when (getState) {
                GetLoginProgressState.PASSWORD -> loginViewModel.updateGetState(newState = GetLoginProgressState.EMAIL)
                GetLoginProgressState.PASSWORDRESETREQUEST -> loginViewModel.updateGetState(newState = GetLoginProgressState.PASSWORD)
                GetLoginProgressState.ENTERTEMPPASSWORD -> loginViewModel.updateGetState(newState = GetLoginProgressState.PASSWORDRESETREQUEST)
                else -> { }
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            disposeLoginViewModel(loginViewModel)
        }
    }

    // BackHandler to handle back press outcome
    BackHandler(enabled = backPressState == BackPress.Idle) {
        backPressState = BackPress.InitialTouch
    }

    // UI layout for the login screen
    // Show loading indicator if the app is in the loading state
    if (loginViewModel.appLoading) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.width(64.dp),
                color = MaterialTheme.colorScheme.secondary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )

            loginViewModel.checkAuthAndGetTranslations()
        }
    }

    // Display error message if there is one and the app is not loading
    if (!loginViewModel.appLoading && loginViewModel.errorMessage.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_connection_error),
                contentDescription = ""
            )

            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = true,
                content = {
                },
                onClick = {
                    loginViewModel.checkAuthAndGetTranslations()
                }
            )

            Text(
                text = loginViewModel.errorMessage,
                modifier = Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.error // Use a color to indicate error
            )
        }
    }

    // Display success message if there is one and the app is not loading
    if (!loginViewModel.appLoading && loginViewModel.successMessage.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = loginViewModel.successMessage,
                    modifier = Modifier
                        .padding(16.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(76, 175, 80)),
                    color = Color.White, // Use a color to indicate success
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "Click here \nto return to home",
                    modifier = Modifier
                        .padding(0.dp)
                        .clickable(enabled = true) {
                            loginViewModel.updateSuccessMessage("")
                            loginViewModel.updateGetState(GetLoginProgressState.EMAIL)
                        },
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // Handle successful login
    if (loginViewModel.isLoggedIn()) {
        val username = loginViewModel.username.collectAsState().value
        val password = loginViewModel.password.collectAsState().value
        println("log into everything $username")
        logIntoServices(loginViewModel, appViewModel, navController, weatherViewModel, username, password)

        val currentRoute = navController.currentBackStackEntry?.destination?.route
        Log.d("currentRoute",currentRoute.toString())

        // Save the username and password to SharedPreferences
        val sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
        sharedPreferences.edit().apply {
            putString("username", username)
            putString("password", password)
            apply()
        }

        // Navigate to the bottom navigation bar
        navController.navigate(BottomNavigationBar)

    }

    // Display the appropriate UI based on the current login progress state
    if (!loginViewModel.appLoading && loginViewModel.errorMessage.isEmpty()) {

        val sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
        val uname = sharedPreferences.getString("username", "")!!
        val pass = sharedPreferences.getString("password", "")!!
        val isUsernameDirty = loginViewModel.isUsernameDirty().collectAsState().value
        val isPasswordDirty = loginViewModel.isPasswordDirty().collectAsState().value
        // Initialize username and password from SharedPreferences
        if (uname.isNotEmpty() && !isUsernameDirty) {
            loginViewModel.updateUsername(uname)
        }
        if (pass.isNotEmpty() && !isPasswordDirty) {
            loginViewModel.updatePassword(pass)
        }
        // Display the conditional screen based on the login progress state
        when (getState) {
            GetLoginProgressState.EMAIL -> EmailFormScreen(loginViewModel)
            GetLoginProgressState.PHONEVERIFY -> VerifyCodeScreen(loginViewModel)
            GetLoginProgressState.PASSWORD -> PasswordScreen(loginViewModel)
            GetLoginProgressState.PASSWORDFORM -> PasswordScreen(loginViewModel)
            GetLoginProgressState.PHONE -> PhoneScreen(loginViewModel)
            GetLoginProgressState.PASSWORDRESETREQUEST -> EmailFormScreen(loginViewModel)
            GetLoginProgressState.ENTERTEMPPASSWORD -> EmailFormScreen(loginViewModel)
            else -> { }
        }
    }
}
