package com.veldazo.viewbuilder.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.weather.WeatherViewModel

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


    // Six requesters, one per code box, remembered so the same instances survive recomposition.
    // Each box's change handler and Next action point at the following requester, which forms the
    // left-to-right focus chain.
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


        // With boxes 42 dp wide, six boxes and five 16 dp spacers take 6 × 42 + 5 × 16 = 332 dp.
        // The column's 16 dp side padding adds 32 dp, so the screen needs about 364 dp of width to
        // fit them.
        val textFieldWidth = 42.dp
        val textFieldHeight = 64.dp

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
            // The string template prints verificationCred through its toString, so it appears as
            // the value itself.
            Text(text = "${loginViewModel.verificationCred}",
                modifier = Modifier.padding(bottom = 48.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // fillMaxWidth with Center keeps the code boxes centered as a group on wider screens.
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
                    // Focus moves after every change, including a deletion, so clearing box 1
                    // still sends focus to box 2.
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
                    // The last box requests its own focus, so typing here keeps focus on box 6
                    // instead of moving on.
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
            // The message text is drawn only when it is non-empty. Otherwise the row holds nothing
            // and only its 12 dp top padding remains.
            if(loginViewModel.logginInMessage.isNotEmpty()){

                Text(loginViewModel.logginInMessage,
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
            TextButton(
                onClick = remember(loginViewModel, navController) {
                    {
                        Log.d("return button","return")
                        // The verification flag is cleared and the entries are wiped before
                        // navigating, so this state is already reset when Login is shown.
                        loginViewModel.updateRequiresVerification(false)
                        loginViewModel.clearLoginAndEntries()
                        // With no popUpTo options, this pushes Login onto the back stack rather
                        // than popping back to an earlier entry.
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
