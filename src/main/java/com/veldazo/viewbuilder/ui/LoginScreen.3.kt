package com.veldazo.viewbuilder.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldazo.viewbuilder.model.login.GetLoginProgressState
import com.veldazo.viewbuilder.model.login.LoginViewModel

/*
 * Lays out the verification-code entry page: the heading, the e-mail notice,
 * the six code boxes with their focus chain, the error text and the action buttons.
 */
@Composable
fun VerifyCodeScreen(loginViewModel: LoginViewModel) {

    // The requesters are remembered so every recomposition reuses the same instances. A fresh
    // FocusRequester on each pass would not be the one attached to the boxes.
    val focusRequester = remember { FocusRequester() }
    val focusRequester1 = remember { FocusRequester() }
    val focusRequester2 = remember { FocusRequester() }
    val focusRequester3 = remember { FocusRequester() }
    val focusRequester4 = remember { FocusRequester() }
    val focusRequester5 = remember { FocusRequester() }

    // collectAsState recomposes this screen whenever the view model emits a new username, so the
    // notice line stays current.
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
            // The back button's outline is white at 1dp. Its glyph is raised 7dp to sit inside the
            // 58dp square, matching the forward button.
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
                // Each box's change handler moves focus to the next box's requester:
                // focusRequester sits on box one, focusRequester1 on box two, and so on up to
                // focusRequester5 on box six. Any edit moves focus forward, including clearing a
                // box.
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
                // The last box asks for its own requester, so focus stays on it. It also has no
                // onNext action, so the chain ends here.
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
        // The error text is left out entirely when the message is empty, so its 16dp top padding
        // leaves no gap.
        if(loginViewModel.logginInMessage.isNotEmpty())
            Text(loginViewModel.logginInMessage, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(
                top = 16.dp
            ))

        // This row comes after the rows sized by fractions of the height that remains, so
        // fillMaxHeight(1f) takes what is left. Bottom alignment then pins the buttons near the
        // foot of the screen, 48dp above the edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, bottom = 48.dp)
                .fillMaxHeight(1f), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // The back text takes 72% of the width. The forward button's column fills the rest.
            Column(
                modifier = Modifier
                    .fillMaxHeight(.25f)
                    .fillMaxWidth(.72f)
                    .padding(end = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only "Click here" responds to taps. Setting the state to EMAIL switches the flow
                // back to the e-mail step, and "to go back" is plain text.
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
                // The forward button stays disabled until all six boxes hold text. Whether that
                // text is a digit is not checked here.
                val fieldsNotEmpty = loginViewModel.box1.isNotEmpty() && loginViewModel.box2.isNotEmpty() && loginViewModel.box3.isNotEmpty() && loginViewModel.box4.isNotEmpty() && loginViewModel.box5.isNotEmpty() && loginViewModel.box6.isNotEmpty()
                // The old error is cleared before the check runs, so a message shown afterwards
                // comes from this attempt.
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
