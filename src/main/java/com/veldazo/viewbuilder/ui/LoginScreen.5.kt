package com.veldazo.viewbuilder.ui

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.veldazo.viewbuilder.model.login.GetLoginProgressState
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.login.getFlags

// Phone number step of the login flow: title, country code and phone fields, error text,
// country dialog, the link back to the e-mail step and the send button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneScreen(loginViewModel: LoginViewModel) {
    val loading by loginViewModel.loading.collectAsState()
    var telephoneNumber by remember { mutableStateOf("") }
    val isOpenDialog by loginViewModel.countryDialogOpen.collectAsState()
    val countryCodeSelected by loginViewModel.countryCodeSelected.collectAsState()
    // This source is passed to the country code field only. A press on that field is what opens
    // the country dialog.
    val mutableInteractionSource = remember { MutableInteractionSource() }
    val isPressed by mutableInteractionSource.collectIsPressedAsState()
    // This needs at least one digit, so an empty string does not match. The phone field allows
    // empty text separately so it can be cleared.
    val pattern = remember { Regex("^\\d+\$") } // Allow only digits
    val telephone by loginViewModel.telephone.collectAsState()

    // Pressing the country code field opens the country dialog
    LaunchedEffect(isPressed) {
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
            // The button is disabled with an empty click handler, so it never reacts to taps.
            OutlinedIconButton(
                onClick = {

                },
                modifier = Modifier.size(58.dp),
                enabled = false,
                border = BorderStroke(1.dp, Color.White)
            ) {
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
                // If no country is selected, toString on null gives "null". That same text is
                // shown here and passed to getFlags.
                val phoneCodeSelected =countryCodeSelected?.countryPhoneCode.toString()
                // onValueChange discards every edit, so this field only ever shows the selected
                // code. It exists to be pressed.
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
                // The shown value comes from the view model. An edit that fails the digit or
                // length check is not stored, so the field keeps showing the previous number.
                TextField(
                    value = telephone,
                    onValueChange = { newText ->
                        // Update the text variable with the new string when text changes.
                        if (newText.isEmpty() || pattern.matches(newText))
                            {
                                // Edits of 16 or more characters are dropped, so the number stays
                                // at most 15 digits. For example, a 15-digit entry is kept and the
                                // 16th keystroke leaves it unchanged.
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


        // The message row appears only while the text is non-empty.
        if (loginViewModel.logginInMessage.isNotEmpty()) {
            Text(
                loginViewModel.logginInMessage,
                modifier = Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.error
            )
        }

        // Any value other than true keeps the dialog closed.
        if (isOpenDialog == true) {
            // Setting the flag to false removes the dialog on the next recomposition.
            Dialog(onDismissRequest = { loginViewModel.updateOpenCountryDialog(false) }) {
                CountriesList(loginViewModel)
            }
        }
        // This row fills the height left in the column and aligns its content to the bottom. That
        // keeps the back link and send button at the bottom of the screen.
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
                        // Switches the login flow back to the e-mail step.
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
                // The button is disabled while loading is true. Otherwise its state follows
                // emailEnabled(). A click clears the error message before logging the selected
                // code and number.
                OutlinedIconButton(
                    onClick = {

                        loginViewModel.updateErrorMessage("")
                        Log.d("Send phone code to", "${countryCodeSelected?.countryPhoneCode} ${telephone}")
                    },
                    modifier = Modifier.size(58.dp),
                    enabled = if(loading==true) false else loginViewModel.emailEnabled()
                ) {
                }
            }
        }
    }
}
