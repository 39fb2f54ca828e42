/*
 * Drives the login flow on screen by reading LoginViewModel state and choosing what to compose: a
 * spinner while appLoading is set, an error page with retry, a success banner, or one step form
 * picked by getState. Each step form writes back through the view model's update calls, and the
 * changed state recomposes LoginScreen into the next step. Back presses become backward moves
 * between steps through a BackPress state handled in effects. Once isLoggedIn turns true,
 * logIntoServices opens the connector socket, authenticates, navigates to BottomNavigationBar and
 * may request weather data. Leaving the screen clears the view model's login entries.
 */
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.TextButton
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextField
import androidx.compose.ui.window.Dialog
import com.veldazo.viewbuilder.model.login.getFlags
import com.veldazo.viewbuilder.model.login.getListOfCountries
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import com.veldazo.viewbuilder.model.login.listOfCountries
import com.veldazo.viewbuilder.model.login.searchCountryList
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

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
        // This effect is keyed on backPressState, so it runs for every change of that value. That
        // includes the reset to Idle after a step change, which is why the Idle branch is reached
        // as well as the InitialTouch branch.
        Log.d("back",getState.toString())
        if (backPressState == BackPress.Idle) {
            Log.d("idle back",getState.toString())
        }
        // One back press moves one step back: PASSWORD to EMAIL, PASSWORDRESETREQUEST to PASSWORD,
        // and ENTERTEMPPASSWORD to PASSWORDRESETREQUEST. In any other state, such as EMAIL or
        // PHONE, getState does not change, so the reset effect never fires. The handler then stays
        // disabled, and the next back press passes to whatever handles back beneath this screen.
        if (backPressState == BackPress.InitialTouch) {
            // The message is cleared before the step changes, so text from the step being left
            // does not appear on the step returned to.
            loginViewModel.updateLoginMessage("")
            // getState here is the value captured in the composition that launched this effect,
            // which is the step showing when back was pressed.
            when (getState) {
                GetLoginProgressState.PASSWORD -> loginViewModel.updateGetState(GetLoginProgressState.EMAIL)
                GetLoginProgressState.PASSWORDRESETREQUEST -> loginViewModel.updateGetState(GetLoginProgressState.PASSWORD)
                GetLoginProgressState.ENTERTEMPPASSWORD -> loginViewModel.updateGetState(GetLoginProgressState.PASSWORDRESETREQUEST)
                else -> { }
            }
        }
    }
    // Each new step takes back presses again, so back walks more than one step.
    LaunchedEffect(getState) { backPressState = BackPress.Idle }

    DisposableEffect(Unit) {
        onDispose {
            // Because the key is Unit, this runs once, when LoginScreen leaves the composition,
            // and not on each state change. An example is navigating to BottomNavigationBar after
            // login.
            disposeLoginViewModel(loginViewModel)
        }
    }

    // BackHandler to handle back press outcome
    BackHandler(enabled = backPressState == BackPress.Idle) {
        // The handler is enabled only while backPressState is Idle. Setting InitialTouch disables
        // it until getState changes and the reset effect sets Idle again. This stops one press
        // from being handled twice before the step moves.
        backPressState = BackPress.InitialTouch
    }

    // UI layout for the login screen
    // Show loading indicator if the app is in the loading state
    if (loginViewModel.appLoading) {
        // Loading takes priority. The error, success and form blocks below all require appLoading
        // to be false; only the isLoggedIn block does not check it.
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

            // Asked once the composition is applied: a reply written off the main thread before
            // then could leave appLoading unseen and the spinner up for good.
            LaunchedEffect(Unit) { loginViewModel.checkAuthAndGetTranslations() }
        }
    }

    // Display error message if there is one and the app is not loading
    if (!loginViewModel.appLoading && loginViewModel.errorMessage.isNotEmpty()) {
        // This block needs a non-empty errorMessage, while the form block below needs an empty
        // one. The error page and the step forms are therefore never composed in the same pass.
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

            // Retry calls the same view model method that the loading branch launches when it
            // first appears.
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = true,
                content = { Text(stringResource(R.string.retry)) },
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
        // Nothing here hides the form block. With a success message and no error, both blocks are
        // emitted in the same pass into whatever layout holds LoginScreen.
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
                            // Clearing successMessage removes this banner on the next
                            // recomposition, and the state change to EMAIL then leaves only the
                            // e-mail form.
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
    if (loginViewModel.isLoggedIn) {
        // These flows are collected inside the branch, so they are subscribed only while
        // isLoggedIn is true. The Unit-keyed effect below keeps the values read on its first
        // composition.
        val username = loginViewModel.username.collectAsState().value
        val password = loginViewModel.password.collectAsState().value
        // Once per login, not on each recomposition: another pass would open another socket and
        // stack another main-tabs destination.
        LaunchedEffect(Unit) {
            println("log into everything $username")
            // If the connector is not yet logged in, logIntoServices starts the socket and
            // authentication first. It then reads isConnectorLoggedIn straight away, so the
            // weather request is made in this pass only if that flag is already true.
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

            // Navigate to the bottom navigation bar, unless logIntoServices has just put it on top
            navController.navigate(BottomNavigationBar) { launchSingleTop = true }
        }

    }

    // Display the appropriate UI based on the current login progress state
    if (!loginViewModel.appLoading && loginViewModel.errorMessage.isEmpty()) {

        // Preferences are read on every recomposition of this block, not once. Each keystroke in a
        // step form therefore reads the stored values again.
        val sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
        // The !! relies on getString returning the supplied default when the key is absent, so a
        // first run without stored values gives empty strings, not null.
        val uname = sharedPreferences.getString("username", "")!!
        val pass = sharedPreferences.getString("password", "")!!
        // The dirty flags decide whether the stored values may still be pushed into the view
        // model. This is what stops a saved value from overwriting the user's typing.
        val isUsernameDirty = loginViewModel.isUsernameDirty.collectAsState().value
        val isPasswordDirty = loginViewModel.isPasswordDirty.collectAsState().value
        // Initialize username and password from SharedPreferences
        if (uname.isNotEmpty() && !isUsernameDirty) {
            // For example, with a saved username and isUsernameDirty false, each recomposition
            // writes the saved name into the view model again. This goes on until isUsernameDirty
            // reports true.
            loginViewModel.updateUsername(uname)
        }
        if (pass.isNotEmpty() && !isPasswordDirty) {
            loginViewModel.updatePassword(pass)
        }
        // Display the conditional screen based on the login progress state
        when (getState) {
            // Several states share one form. PASSWORD and ENTERNEWPASSWORD use LoginFormScreen;
            // VERIFYPHONE and VERIFYEMAIL use VerifyCodeScreen; EMAIL, PASSWORDRESETREQUEST and
            // ENTERTEMPPASSWORD use EmailFormScreen. Any other state composes nothing here.
            GetLoginProgressState.EMAIL -> EmailFormScreen(loginViewModel)
            GetLoginProgressState.VERIFYPHONE -> VerifyCodeScreen(loginViewModel)
            GetLoginProgressState.PASSWORD -> LoginFormScreen(loginViewModel)
            GetLoginProgressState.ENTERNEWPASSWORD -> LoginFormScreen(loginViewModel)
            GetLoginProgressState.VERIFYEMAIL -> VerifyCodeScreen(loginViewModel)
            GetLoginProgressState.PHONE -> PhoneScreen(loginViewModel)
            GetLoginProgressState.PASSWORDRESETREQUEST -> EmailFormScreen(loginViewModel)
            GetLoginProgressState.ENTERTEMPPASSWORD -> EmailFormScreen(loginViewModel)
            else -> { }
        }
    }
}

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
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Login form (so user can log in)
        if (!loginViewModel.appLoading && loginViewModel.errorMessage.isEmpty()) {
            // The condition matches the form block in LoginScreen: no loading and no error
            // message.
            EmailFormScreen(loginViewModel)
        }
    }
}

/*
 * Lays out the verification-code entry page: the heading, the e-mail notice,
 * the six code boxes with their focus chain, the error text and the action buttons.
 */
@Composable
fun VerifyCodeScreen(loginViewModel: LoginViewModel) {

    // There are six requesters, one per box in order. Changing box k moves focus to box k+1, and
    // changing the last box keeps focus on itself, since it requests focusRequester5 again.
    val focusRequester = remember { FocusRequester() }
    val focusRequester1 = remember { FocusRequester() }
    val focusRequester2 = remember { FocusRequester() }
    val focusRequester3 = remember { FocusRequester() }
    val focusRequester4 = remember { FocusRequester() }
    val focusRequester5 = remember { FocusRequester() }

    val loading = loginViewModel.loading.collectAsState().value
    val username = loginViewModel.username.collectAsState().value

    Column(modifier = Modifier
        .fillMaxWidth()
        .fillMaxHeight()
        .padding(top = 16.dp, end = 16.dp, start = 16.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(.15f)
                .padding(top = 50.dp), horizontalArrangement = Arrangement.Start
        ) {
            OutlinedIconButton(onClick = { }, modifier = Modifier.size(58.dp), border = BorderStroke(width = 1.dp, color = Color.White), content = {
                Text("<", fontWeight = FontWeight.Bold, fontSize = 30.sp, modifier = Modifier.offset(y = -(7.dp)))
            })
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(.05f), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
                Text("Enter your verification code", fontSize = 30.sp)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(.1f), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The address shown is the current username from the view model, collected above.
            Text("Emailed to $username", color = Color.White.copy(alpha = 0.5f), fontSize = 18.sp)
        }
        Spacer(Modifier.height(48.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(.2f), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // Every value change moves focus to the next box, including deleting the digit.
                // For example, clearing box 1 also sends focus to box 2.
                OutlinedTextField(
                    value = loginViewModel.box1, onValueChange = {
                        loginViewModel.updateBox1(it)
                        focusRequester1.requestFocus()
                    },
                    modifier = Modifier
                        .width(42.dp)
                        .size(64.dp).focusRequester(focusRequester),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        focusRequester1.requestFocus()
                    }),
                    singleLine = true,
                )
                Spacer(Modifier.width(16.dp))
                OutlinedTextField(
                    value = loginViewModel.box2, onValueChange = {
                        loginViewModel.updateBox2(it)
                        focusRequester2.requestFocus()
                    },
                    modifier = Modifier
                        .width(42.dp)
                        .size(64.dp).focusRequester(focusRequester1),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        focusRequester2.requestFocus()
                    }),
                    singleLine = true,
                )
                Spacer(Modifier.width(16.dp))
                OutlinedTextField(
                    value = loginViewModel.box3, onValueChange = {
                        loginViewModel.updateBox3(it)
                        focusRequester3.requestFocus()
                    },
                    modifier = Modifier
                        .width(42.dp)
                        .size(64.dp).focusRequester(focusRequester2),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    keyboardActions = KeyboardActions(onNext = {
                        focusRequester3.requestFocus()
                    }),
                    singleLine = true,
                )
                Spacer(Modifier.width(16.dp))
                OutlinedTextField(
                    value = loginViewModel.box4, onValueChange = {
                        loginViewModel.updateBox4(it)
                        focusRequester4.requestFocus()
                    },
                    modifier = Modifier
                        .width(42.dp)
                        .size(64.dp).focusRequester(focusRequester3),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    keyboardActions = KeyboardActions(onNext = {
                        focusRequester4.requestFocus()
                    }),
                    singleLine = true,
                )
                Spacer(Modifier.width(16.dp))
                OutlinedTextField(
                    value = loginViewModel.box5, onValueChange = {
                        loginViewModel.updateBox5(it)
                        focusRequester5.requestFocus()
                    },
                    modifier = Modifier
                        .width(42.dp)
                        .size(64.dp).focusRequester(focusRequester4),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    keyboardActions = KeyboardActions(onNext = {
                        focusRequester5.requestFocus()
                    }),
                    singleLine = true, )
                Spacer(Modifier.width(16.dp))
                OutlinedTextField(
                    value = loginViewModel.box6, onValueChange = {
                        loginViewModel.updateBox6(it)
                        focusRequester5.requestFocus()
                    },
                    modifier = Modifier
                        .width(42.dp)
                        .size(64.dp).focusRequester(focusRequester5),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    keyboardActions = KeyboardActions(),
                    singleLine = true,
                )
            }
        }
        // The view model's loginMessage is shown here in the theme's error colour.
        if(loginViewModel.loginMessage.isNotEmpty())
            Text(loginViewModel.loginMessage, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(
                top = 16.dp
            ))

        // fillMaxHeight(1f) takes the height left after the rows above. Bottom alignment with 48
        // dp of bottom padding keeps the back link and submit button near the lower edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, bottom = 48.dp)
                .fillMaxHeight(1f), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Column(
                modifier = Modifier
                    .fillMaxHeight(.25f)
                    .fillMaxWidth(.72f)
                    .padding(end = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only the words "Click here" respond to taps. Tapping sends the flow back to the
                // EMAIL step, which LoginScreen then renders as the e-mail form.
                Text("Click here", modifier = Modifier.clickable {
                    loginViewModel.updateGetState(GetLoginProgressState.EMAIL)
                }, color = Color.White.copy(alpha = 0.4f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("to go back", color = Color.White.copy(alpha = 0.4f), fontSize = 18.sp)
            }
            Column(
                modifier = Modifier
                    .fillMaxHeight(.25f)
                    .fillMaxWidth(1f)
                    .padding(start = 16.dp, top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only emptiness is checked, not length or digits. For example, five filled boxes
                // and an empty box6 give false, which keeps the > button disabled.
                val fieldsNotEmpty = loginViewModel.box1.isNotEmpty() && loginViewModel.box2.isNotEmpty() && loginViewModel.box3.isNotEmpty() && loginViewModel.box4.isNotEmpty() && loginViewModel.box5.isNotEmpty() && loginViewModel.box6.isNotEmpty()
                // errorMessage is cleared before the check. LoginScreen's error page needs a
                // non-empty errorMessage, so this removes an earlier error page before the new
                // check runs.
                OutlinedIconButton(onClick = {
                    loginViewModel.updateErrorMessage("")
                    loginViewModel.checkVerification(0, "")
                                     },
                    modifier = Modifier.size(58.dp), enabled = fieldsNotEmpty, content = {
                        Text(">", fontWeight = FontWeight.Bold, fontSize = 30.sp, modifier = Modifier.offset(y = -(7.dp)))

                    })
            }
        }
    }
}

// The VerificationScreen composable lays out the verification heading, the sent-to
// message, the six code entry fields with their focus chain, the login message and
// the action buttons.
@Composable
fun VerificationScreen(
    modifier: Modifier = Modifier,
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel,
    navController: NavController, weatherViewModel: WeatherViewModel
){


    // Here each requester is named after its own box: box k uses focusRequesterBoxk. In
    // VerifyCodeScreen, by contrast, requester k belongs to box k+1.
    val focusRequesterBox1 = remember { FocusRequester() }
    val focusRequesterBox2 = remember { FocusRequester() }
    val focusRequesterBox3 = remember { FocusRequester() }
    val focusRequesterBox4 = remember { FocusRequester() }
    val focusRequesterBox5 = remember { FocusRequester() }
    val focusRequesterBox6 = remember { FocusRequester() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 150.dp, end = 16.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally

    ) {


        val textFieldWidth = 42.dp
        val textFieldHeight = 64.dp

        // The caller's modifier is applied to the three heading rows, not to the outer Column.
        // That Column builds its own Modifier chain.
        Row (
            modifier = modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = "Verification",
                modifier = Modifier.padding(top = 0.dp),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

        }
        Spacer(modifier = Modifier.height(8.dp))
        Row (
            modifier = modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top

        ) {
            Text(text = "We have sent a security code to:",
                modifier = Modifier.padding(bottom = 32.dp)
            )
        }
        Row (
            modifier = modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // String interpolation shows verificationCred through its toString, whatever its type.
            Text(text = "${loginViewModel.verificationCred}",
                modifier = Modifier.padding(bottom = 48.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center, // Center horizontally
            verticalAlignment = Alignment.Top
        ) {

            OutlinedTextField(
                isError = false,
                value = loginViewModel.box1,
                onValueChange = remember(loginViewModel) {
                    { input:String ->
                    loginViewModel.updateBox1(input)
                    focusRequesterBox2.requestFocus()
                } },
                modifier = Modifier
                    .width(textFieldWidth)
                    .size(textFieldHeight)
                    .focusRequester(focusRequesterBox1),
                readOnly = false,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, keyboardType = KeyboardType.Number),
                keyboardActions = KeyboardActions(onNext = {
                    focusRequesterBox2.requestFocus()
                }),
                singleLine = true
            )
            Spacer(modifier = Modifier.width(16.dp))

            OutlinedTextField(
                isError = false,
                value = loginViewModel.box2,
                onValueChange = remember(loginViewModel) {
                    { input:String ->
                    loginViewModel.updateBox2(input)
                    focusRequesterBox3.requestFocus()
                } },
                modifier = Modifier
                    .width(textFieldWidth)
                    .size(textFieldHeight)
                    .focusRequester(focusRequesterBox2),
                readOnly = false,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, keyboardType = KeyboardType.Number),
                keyboardActions = KeyboardActions(onNext = {
                    focusRequesterBox3.requestFocus()
                }),
                singleLine = true
            )
            Spacer(modifier = Modifier.width(16.dp))

            OutlinedTextField(
                isError = false,
                value = loginViewModel.box3,
                onValueChange = remember(loginViewModel) {
                    { input:String ->
                    loginViewModel.updateBox3(input)
                    focusRequesterBox4.requestFocus()
                } },
                modifier = Modifier
                    .width(textFieldWidth)
                    .size(textFieldHeight)
                    .focusRequester(focusRequesterBox3),
                readOnly = false,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                keyboardActions = KeyboardActions(
                    onNext = {
                        focusRequesterBox4.requestFocus()
                    }
                )
            )
            Spacer(modifier = Modifier.width(16.dp))

            OutlinedTextField(
                isError = false,
                value = loginViewModel.box4,
                onValueChange = remember(loginViewModel) {
                    { input:String ->
                    loginViewModel.updateBox4(input)
                    focusRequesterBox5.requestFocus()
                } },
                modifier = Modifier
                    .width(textFieldWidth)
                    .size(textFieldHeight)
                    .focusRequester(focusRequesterBox4),
                readOnly = false,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                keyboardActions = KeyboardActions(
                    onNext = {
                        focusRequesterBox5.requestFocus()
                    }
                )
            )
            Spacer(modifier = Modifier.width(16.dp))

            OutlinedTextField(
                isError = false,
                value = loginViewModel.box5,
                onValueChange = remember(loginViewModel) {
                    { input:String ->
                    loginViewModel.updateBox5(input)
                    focusRequesterBox6.requestFocus()
                } },
                modifier = Modifier
                    .width(textFieldWidth)
                    .size(textFieldHeight)
                    .focusRequester(focusRequesterBox5),
                readOnly = false,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                keyboardActions = KeyboardActions(
                    onNext = {
                        focusRequesterBox6.requestFocus()
                    }
                )
            )
            Spacer(modifier = Modifier.width(16.dp))
            OutlinedTextField(
                isError = false,
                value = loginViewModel.box6,
                onValueChange = remember(loginViewModel) {
                    { input:String ->
                    loginViewModel.updateBox6(input)
                    // The last box keeps focus on itself after a change, because there is no
                    // seventh box to move to.
                    focusRequesterBox6.requestFocus()
                } },
                modifier = Modifier
                    .width(textFieldWidth)
                    .size(textFieldHeight)
                    .focusRequester(focusRequesterBox6),
                readOnly = false,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                keyboardActions = KeyboardActions(),
                singleLine = true
            )

        }
        Row (
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if(loginViewModel.loginMessage.isNotEmpty()){

                Text(loginViewModel.loginMessage,
                    modifier = Modifier.padding(top = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
            }
        }
        Row (
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = loginViewModel.box6.isNotEmpty(),
                onClick = {

                },
                content =
                {
                    Text(text = "Login")
                }
            )
        }
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The handler is remembered against both the view model and the controller, so a
            // different navController gets a fresh lambda.
            TextButton(
                onClick = remember(loginViewModel, navController) {
                    {
                        Log.d("return button","return")
                        // The order is: verification flag off, entries and messages cleared, then
                        // navigation to Login. This way the Login destination starts from a
                        // cleared view model.
                        loginViewModel.updateRequiresVerification(false)
                        loginViewModel.clearLoginAndEntries()
                        navController.navigate(Login)
                        // navigate to Login
                    }
                },
                content =
                {
                    Text(text = "Go back")
                })
        }
    }
}

// Phone number step of the login flow: title, country code and phone fields, error text,
// country dialog, the link back to the e-mail step and the send button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneScreen(loginViewModel: LoginViewModel) {
    val loading by loginViewModel.loading.collectAsState()
    var telephoneNumber by remember { mutableStateOf("") }
    val isOpenDialog by loginViewModel.countryDialogOpen.collectAsState()
    val countryCodeSelected by loginViewModel.countryCodeSelected.collectAsState()
    // This interaction source is shared with the country code field below. It reports presses on
    // that field, which do not edit text.
    val mutableInteractionSource = remember { MutableInteractionSource() }
    val isPressed by mutableInteractionSource.collectIsPressedAsState()
    val pattern = remember { Regex("^\\d+\$") } // Allow only digits
    val telephone by loginViewModel.telephone.collectAsState()

    // Pressing the country code field opens the country dialog
    LaunchedEffect(isPressed) {
        // The effect reruns on both press and release because it is keyed on isPressed. Only the
        // press, when the value is true, opens the dialog; release does nothing.
        if (isPressed) {
            loginViewModel.updateOpenCountryDialog(true)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(.15f)
                .padding(top = 50.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            OutlinedIconButton(
                onClick = {

                },
                modifier = Modifier.size(58.dp),
                enabled = false,
                border = BorderStroke(1.dp, Color.White)
            ) {
                Text("<", fontWeight = FontWeight.Bold, fontSize = 30.sp, modifier = Modifier.offset(y = -(7.dp)))
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(.05f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text("What's your phone number?", fontSize = 30.sp)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(.1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text("We will send you a text with a verification code.", color = Color.White.copy(alpha = 0.5f), fontSize = 18.sp)
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .fillMaxHeight(.8f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier
                    .fillMaxHeight(1f)
                    .fillMaxWidth(.35f)
                    .padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // With no country selected, the safe call yields null and toString turns it into
                // the text "null". The country code passed to getFlags below goes through the same
                // conversion.
                val phoneCodeSelected =countryCodeSelected?.countryPhoneCode.toString()
                // onValueChange drops whatever is typed, so this field's text changes only when
                // countryCodeSelected changes in the view model.
                TextField(
                    value = phoneCodeSelected,
                    onValueChange = { phone  ->  },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    readOnly = false,
                    leadingIcon = {
                        Image(painter = painterResource(id = getFlags(countryCodeSelected?.countryCode.toString())),
                            contentDescription = null)

                    },
                    supportingText = {
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            // Handle the keyboard "Next" action here (optional).
                        }),
                    singleLine = true,
                    interactionSource = mutableInteractionSource
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxHeight(1f)
                    .fillMaxWidth()
                    .padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The shown number comes from the view model's telephone flow, not from local
                // state. Input that fails the checks below leaves the field at its old value.
                TextField(
                    value = telephone,
                    onValueChange = { newText ->
                        // Update the text variable with the new string when text changes.
                        if (newText.isEmpty() || pattern.matches(newText))
                            {
                                // For example, "0123" passes the digit pattern and is stored, and
                                // "12a" fails the pattern and is ignored. A sixteenth digit is
                                // also dropped, because the length must stay under 16.
                                if(newText.length<16){
                                    loginViewModel.updateTelephone(newText)
                                }
                            }
                        },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            // Handle the keyboard "Next" action here (optional).
                        }),
                    singleLine = true
                )
            }
        }


        if (loginViewModel.loginMessage.isNotEmpty()) {
            Text(
                loginViewModel.loginMessage,
                modifier = Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.error
            )
        }

        // Dismissing the dialog, by back press or a tap outside it, writes false to the view
        // model. The next recomposition then removes the dialog.
        if (isOpenDialog == true) {
            Dialog(onDismissRequest = { loginViewModel.updateOpenCountryDialog(false) }) {
                CountriesList(loginViewModel)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, bottom = 48.dp)
                .fillMaxHeight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Column(
                modifier = Modifier
                    .fillMaxHeight(1f)
                    .fillMaxWidth(.72f)
                    .padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Click here",
                    modifier = Modifier.clickable {
                        loginViewModel.updateGetState(GetLoginProgressState.EMAIL)
                    },
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)

                Text("to go back", color = Color.White.copy(alpha = 0.4f), fontSize = 18.sp)
            }

            Column(
                modifier = Modifier
                    .fillMaxHeight(1f)
                    .fillMaxWidth(1f)
                    .padding(start = 16.dp, top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The button is disabled while loading is true. Otherwise emailEnabled on the view
                // model decides whether it can be pressed.
                OutlinedIconButton(
                    onClick = {

                        loginViewModel.updateErrorMessage("")
                        Log.d("Send phone code to", "${countryCodeSelected?.countryPhoneCode} ${telephone}")
                    },
                    modifier = Modifier.size(58.dp),
                    enabled = if(loading==true) false else loginViewModel.emailEnabled()
                ) {
                    Text(">", fontWeight = FontWeight.Bold, fontSize = 30.sp, modifier = Modifier.offset(y = -(7.dp)))
                }
            }
        }
    }
}

// Card holding a search field and the list of countries, filtered by the search text.
@Composable
fun CountriesList(loginViewModel: LoginViewModel) {

    // Every search filters this full country name list, not the previous filtered result.
    val countryList: List<String> = listOfCountries
    val searchValue = remember { mutableStateOf("") }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(0.dp)
            .fillMaxHeight(1f),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 6.dp
        )
    ) {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,

            ) {

            Row(
                modifier = Modifier.fillMaxWidth(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,

                ) {
                TextField(
                    value = searchValue.value,
                    onValueChange = { searchValue.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    singleLine = true
                )

            }

            // The filtered list is built inside the LazyColumn content block. It is rebuilt from
            // the full list each time searchValue changes.
            LazyColumn {
                val filteredCountryList: List<String>
                // An empty search shows the whole list without calling searchCountryList.
                if (searchValue.value.isEmpty()) {
                    filteredCountryList = countryList
                } else {
                   filteredCountryList =
                        searchCountryList(countryList = countryList, search = searchValue.value)
                }

                // items is given no key, so rows are identified by position. After a new search a
                // row at the same index may show a different country.
                items(filteredCountryList) { country ->
                    countriesListItem(
                        countryList = filteredCountryList,
                        loginViewModel = loginViewModel,
                        country = country
                    )
                }
            }
        }
    }
}

// One row of the country dialog: flag, name and phone code; a tap selects the country.
@Composable
fun countriesListItem(countryList: List<String>, loginViewModel: LoginViewModel, country: String) {
    // Each row looks up its country by exact name, scanning the list from getListOfCountries on
    // every composition. A name with no match composes no row instead of failing.
    val item = getListOfCountries().firstOrNull { it.countryName == country } ?: return
    // clickable comes before padding, so the whole row, including the 8 dp padding, responds to
    // taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = CountrySelectAction(loginViewModel, item)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(id = item.flagResID), contentDescription = null, modifier = Modifier.width(32.dp))
        Text(text = item.countryName, modifier = Modifier.weight(1f).padding(start = 8.dp))
        Text(text = item.countryPhoneCode)
    }
}

// Leaving the login screen clears its messages and code boxes.
fun disposeLoginViewModel(loginViewModel: LoginViewModel) {
    loginViewModel.clearLoginAndEntries()
}

private fun readSearchValue(searchValue: MutableState<String>): String {
    return searchValue.value
}

private fun writeSearchValue(searchValue: MutableState<String>, s: String) {
    searchValue.value = s
}

/**
 * Shows the given string centred in a Box that the caller's modifier sizes and places.
 */
@Composable
fun ResultScreen(photos:String,modifier: Modifier = Modifier) {
    Box (contentAlignment = Alignment.Center,
        modifier = modifier){
        Text(photos)
    }
}


@Composable
fun TestScreen() {
    Box (contentAlignment = Alignment.Center
        ){
        Text("test")
    }
}

/**
 * This error page's Retry navigates to the Login destination, while the error block inside
 * LoginScreen calls checkAuthAndGetTranslations. Its text comes from a string resource, not from
 * the view model.
 */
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

        Button(
            onClick = { navController.navigate(Login) }, modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
        ) {
            Text(text = stringResource(id = R.string.retry))
        }
    }


}

/**
 * Two checks run in sequence. The first starts the connector when the user is logged in but the
 * connector is not. The second, read right afterwards, navigates and may fetch weather only if the
 * connector already reports logged in. For example, if isConnectorLoggedIn is still false when
 * connectorAuth returns, only the first block runs.
 */
fun logIntoServices(
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel,
    navController: NavController,
    weatherViewModel: WeatherViewModel,
    username : String,
    password : String
) {
    if (loginViewModel.isLoggedIn && !appViewModel.isConnectorLoggedIn) {

    // This navigation does not set launchSingleTop. LoginScreen's effect navigates again with
    // launchSingleTop afterwards, so BottomNavigationBar is not stacked twice when it is already
    // on top.
    navController.navigate(BottomNavigationBar)
    val hostName = HostNameProvider.hostNameConnector
    // The socket connection, keyed by the view model's userId, is requested before connectorAuth,
    // and both use the same host name read just above.
    appViewModel.connectToSocket(loginViewModel.userId, hostName)
    appViewModel.connectorAuth(
        hostName,
        username,
        password
    )
}


    // The log records both login flags as they stand right after the optional connector start,
    // which shows whether the second block will run.
    System.out.println("isConnectorLoggedIn:"+appViewModel.isConnectorLoggedIn+" isLoggedIn: "+loginViewModel.isLoggedIn)

    if (appViewModel.isConnectorLoggedIn && loginViewModel.isLoggedIn) {
        // launchSingleTop avoids a second BottomNavigationBar entry when the first block, or an
        // earlier call, has already put it on top.
        navController.navigate(BottomNavigationBar) { launchSingleTop = true }

        // Only apiKey is tested for presence. Longitude, latitude and units are read without a
        // check, so any settings that carry apiKey must also carry those three keys.
        if (loginViewModel.generalSettings.has("apiKey")){
            //get weather info
            var weatherApiKey = loginViewModel.generalSettings.getString("apiKey")
            var long = loginViewModel.generalSettings.getDouble("longitude")
            var lat = loginViewModel.generalSettings.getDouble("latitude")
            var units = loginViewModel.generalSettings.getString("units")
            // Latitude is passed before longitude here, the reverse of the order the two values
            // are read above.
            weatherViewModel.getWeather(appViewModel.accessToken, weatherApiKey, lat, long, units)
        }
    }
}
