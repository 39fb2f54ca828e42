/*
 * Draws the sign-in screen and the email-based follow-up screen in Jetpack Compose, and both keep
 * all their state in one LoginViewModel. Each screen reads the view model's StateFlows with
 * collectAsState, so every new value recomposes the UI. Every edit, toggle and submit is sent back
 * as a view model call rather than kept in local Compose state. LoginFormScreen collects the
 * username and password and starts the login, and its reset link moves getState to
 * PASSWORDRESETREQUEST. EmailFormScreen branches on getState (EMAIL, PASSWORDRESETREQUEST,
 * ENTERTEMPPASSWORD) to pick its icon, texts, input field and the view model call that its Next
 * actions make.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.veldazo.viewbuilder.R
import com.veldazo.viewbuilder.model.login.GetLoginProgressState
import com.veldazo.viewbuilder.model.login.LoginViewModel

private const val USE_SERVER: Boolean = true
private const val FORWARDING_SOCKET_ADDRESS = "127.0.0.1"
private const val FORWARDING_LISTEN_PORT = 8090
private const val FORWARDING_TARGET_PORT = 35785
private const val SERVER_IP_ADDRESS = "203.0.113.135"
private const val SERVER_PORT = 35785

/**
 * The socket endpoint constants alias the direct-server pair, not the forwarding pair declared
 * above.
 */
private const val SOCKET_APP_ADDRESS = SERVER_IP_ADDRESS
private const val SOCKET_APP_PORT = SERVER_PORT

/**
 * These are ARGB literals with a fully opaque alpha byte. The enabled and disabled colours go to
 * the Log in button's ButtonDefaults.buttonColors, and the text colour is its content colour.
 */
val SignInBtnColor = Color(0xFFE47929)
val SignInBtnColorDisableColor = Color(0xFF5A5A5A)
val SignInBtnTxtColor = Color.White

@Preview
@Composable
fun LoginFormScreen(loginViewModel: LoginViewModel = viewModel()) {
    // Each delegated val subscribes to a view model StateFlow, and a new emission recomposes the
    // parts that read it. The screen never assigns these values itself, so every change must go
    // through the view model's update calls.
    val passwordVisible by loginViewModel.passwordVisible.collectAsState()
    val loading by loginViewModel.loading.collectAsState()
    val username by loginViewModel.username.collectAsState()
    val password by loginViewModel.password.collectAsState()
    val passwordResetCode by loginViewModel.tempPassword.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The top band holds a fixed 58dp envelope button at the right edge. On tap it calls only
        // toggleEmailForm() and does nothing else here.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.15f)
                .padding(top = 50.dp),
            horizontalAlignment = Alignment.End
        ) {
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.size(58.dp)
            ) {
                OutlinedIconButton(
                    onClick = { loginViewModel.toggleEmailForm() },
                    modifier = Modifier.size(58.dp),
                    border = BorderStroke(1.dp, Color.White)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.MailOutline,
                        contentDescription = "description",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White.copy(alpha = 0.9f)
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(0.05f)
        ) { Text(text = "Welcome to Clocker 1", fontSize = 30.sp) }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
        ) {
            Text(
                text = "Enter your credentials to start",
                fontSize = 18.sp,
                color = Color.White.copy(alpha = 0.5f)
            )
        }

        Spacer(Modifier.height(48.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(0.12f)
        ) {
            // Input longer than 50 characters is dropped whole, not truncated. Pasting 60
            // characters into an empty field leaves it empty, because updateUsername is not called
            // and the field keeps showing the last collected username.
            TextField(
                value = username,
                onValueChange = { if (it.length <= 50) loginViewModel.updateUsername(it) },
                label = { Text(text = "Username") },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp, end = 8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                )
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(0.13f)
        ) {
            // This field uses the same 50-character guard as Username. Masking follows the view
            // model's passwordVisible, so the only way to change it is the trailing icon's
            // togglePasswordVisibility call.
            TextField(
                value = password,
                onValueChange = { if (it.length <= 50) loginViewModel.updatePassword(it) },
                label = { Text(text = "Password") },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                ),
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { loginViewModel.togglePasswordVisibility() }) {
                        // The icon shows Lock while the password is visible and Info while it is
                        // masked. The content description names the action that a tap will
                        // perform.
                        Icon(
                            imageVector = if (passwordVisible) Icons.Filled.Lock else Icons.Filled.Info,
                            contentDescription = if (passwordVisible) "Hide password" else "Show password"
                        )
                    }
                }
            )
        }
        // This helper is defined inside the composable, so it is recreated on each recomposition
        // and captures the current loginViewModel. The Log in button's onClick is its only caller
        // here.
        fun loginAction() {
            // USE_SERVER is a compile-time constant, and both branches call
            // loginViewModel.loginAction(), so either value leads to the same call.
            if (USE_SERVER) {
                // todo react to server progress changes
                // sign in/ verify email /
                loginViewModel.loginAction()
            } else {
                loginViewModel.loginAction()
            }
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(0.12f)
        ) {
            // Error text appears only while loginMessage is non-empty. The same emptiness check
            // also forces the Log in button off below, so a visible error never appears alongside
            // an enabled button.
            if (loginViewModel.loginMessage.isNotEmpty()) {
                Text(
                    text = loginViewModel.loginMessage,
                    modifier = Modifier.padding(top = 0.dp, bottom = 16.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
            // A non-empty resetPasswordMessage is drawn in a fixed RGB colour in the same Row as
            // any error text. When both are set, they sit side by side.
            if (loginViewModel.resetPasswordMessage.isNotEmpty()) Text(text = loginViewModel.resetPasswordMessage, color = Color(76, 175, 80))
        }
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 0.dp)
                .fillMaxHeight(0.04f)
        ) {
            // The link uses the same RGB as SignInBtnColor with an alpha byte of 0x90. A tap sets
            // getState to PASSWORDRESETREQUEST, which is the state EmailFormScreen maps to the
            // reset-request icon, title and resetPasswordRequest call.
            Text(text = "Forget Password ?", color = Color(0x90e47929), modifier = Modifier.clickable { loginViewModel.updateGetState(GetLoginProgressState.PASSWORDRESETREQUEST) })
        }
        // While loading is true, the spinner column takes its own width at the start and the
        // button column fills only what remains, so the button narrows. Otherwise the button spans
        // the whole row.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(top = 0.dp, start = 0.dp)
            ) {
                if (loading) CircularProgressIndicator()
            }
            Column(
                horizontalAlignment = Alignment.End,
                modifier = Modifier.fillMaxWidth()
            ) {
                // This button's enabled flag does not read loading. It depends only on
                // loginMessage and smoothLoginButtonAccessability, unlike EmailFormScreen's arrow
                // button, which also turns off while loading.
                Button(
                    onClick = { loginAction() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(4.dp),
                    enabled = if (loginViewModel.loginMessage.isEmpty()) {
                        // While loginMessage is not empty the button stays disabled whatever
                        // smoothLoginButtonAccessability() returns, so the message must be cleared
                        // before another attempt can start.
                        loginViewModel.smoothLoginButtonAccessability()
                    } else {
                        false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SignInBtnColor,
                        disabledContainerColor = SignInBtnColorDisableColor,
                        contentColor = SignInBtnTxtColor
                    )
                ) { Text(text = "Log in", fontSize = 20.sp) }
            }

        }
    }
}

/**
 * The view model has no default here, so the caller passes it in and this screen shares username
 * and getState with LoginFormScreen. getState decides the icon, titles, input field and submit
 * call, and any state other than the three handled ones leaves those slots empty.
 */
@Composable
fun EmailFormScreen(loginViewModel: LoginViewModel) {
    val username by loginViewModel.username.collectAsState()
    val tempPassword by loginViewModel.tempPassword.collectAsState()
    val loading by loginViewModel.loading.collectAsState()
    val getState by loginViewModel.getState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.15f)
                .padding(top = 50.dp)
        ) {
            // Status badge only, not clickable
            OutlinedIconButton(
                onClick = { },
                modifier = Modifier.size(58.dp),
                enabled = false,
                border = BorderStroke(1.dp, Color.White)
            ) {
                // EMAIL shows a vector icon, and the two reset states show drawable resources. Any
                // other getState value leaves the disabled badge empty.
                when (getState) {
                    GetLoginProgressState.EMAIL -> Icon(
                        imageVector = Icons.Outlined.MailOutline,
                        contentDescription = "description",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White.copy(alpha = 0.9f)
                    )
                    GetLoginProgressState.PASSWORDRESETREQUEST -> Icon(
                        painter = painterResource(
                            id = R.drawable.gear_12
                        ),
                        contentDescription = "show info",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White.copy(alpha = 0.9f)
                    )
                    GetLoginProgressState.ENTERTEMPPASSWORD -> Icon(
                        painter = painterResource(
                            id = R.drawable.clock1
                        ),
                        contentDescription = "show info",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White.copy(alpha = 0.9f)
                    )
                    else -> {}
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(0.05f)
        ) {
            // The ENTERTEMPPASSWORD title uses 23sp, against 30sp for the other two titles.
            when (getState) {
                GetLoginProgressState.EMAIL -> {
                    Text(text = "What's your email?", fontSize = 30.sp)
                }
                GetLoginProgressState.PASSWORDRESETREQUEST -> {
                    Text(
                        text = "Password reset request...",
                        fontSize = 30.sp
                    )
                }
                GetLoginProgressState.ENTERTEMPPASSWORD -> {
                    Text(
                        text = "Enter the temporary password...",
                        fontSize = 23.sp
                    )
                }
                else -> {}
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(0.1f)
        ) {
            when (getState) {
                GetLoginProgressState.EMAIL -> {
                    Text(
                        text = "Email verification helps us keep your account secure.",
                        fontSize = 18.sp,
                        color = Color.White.copy(alpha = 0.5f)
                    )
                }
                GetLoginProgressState.PASSWORDRESETREQUEST -> {
                    Text(
                        text = "We'll send you a temporary password",
                        fontSize = 18.sp,
                        color = Color.White.copy(alpha = 0.5f)
                    )
                }
                GetLoginProgressState.ENTERTEMPPASSWORD -> {
                    Text(
                        text = "Email verification helps us keep your account secure.",
                        fontSize = 18.sp,
                        color = Color.White.copy(alpha = 0.5f)
                    )
                }
                else -> {}
            }
        }
        Spacer(Modifier.height(48.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .fillMaxHeight(0.13f)
        ) {
            // In ENTERTEMPPASSWORD the field edits tempPassword and has no keyboardActions, so the
            // Next key falls back to the default focus move. In this state checkResetToken is
            // reached only through the arrow button.
            if (getState == GetLoginProgressState.ENTERTEMPPASSWORD) {
                val keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next
                )
                TextField(
                    value = tempPassword,
                    onValueChange = {
                        if (it.length <= 50) loginViewModel.updateTempPassword(it)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    keyboardOptions = keyboardOptions,
                    singleLine = true
                )
            } else {
                // Every other state edits username with an email keyboard. Because this is the
                // same value LoginFormScreen's Username field shows, text typed here also appears
                // there.
                val keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                )
                // Next does nothing unless emailEnabled() returns true. When it does, the old
                // error is cleared first, so an earlier message is not left on screen while the
                // new request runs. The when reads getState as it was captured at this
                // composition.
                val keyboardActions = KeyboardActions(
                    onNext = {
                        if (loginViewModel.emailEnabled()) {
                            loginViewModel.updateErrorMessage("")
                            when (getState) {
                                GetLoginProgressState.EMAIL -> {
                                    loginViewModel.checkEmailRegistration()
                                }
                                GetLoginProgressState.PASSWORDRESETREQUEST -> {
                                    loginViewModel.resetPasswordRequest()
                                }
                                GetLoginProgressState.ENTERTEMPPASSWORD -> {
                                    loginViewModel.checkResetToken()
                                }
                                else -> {}
                            }
                        }
                    }
                )
                TextField(
                    value = username,
                    onValueChange = {
                        if (it.length <= 50) loginViewModel.updateUsername(it)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    placeholder = { Text(text = "Email") },
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = true
                )
            }
        }
        // Here the error text sits directly in the Column rather than in a Row, so it pushes the
        // arrow row down while it is shown.
        if (loginViewModel.loginMessage.isNotEmpty()) {
            Text(
                text = loginViewModel.loginMessage,
                modifier = Modifier.padding(top = 0.dp),
                color = MaterialTheme.colorScheme.error
            )
        }
        // The arrow makes the same per-state call as the keyboard's Next, but its click does not
        // check emailEnabled(). Its enabled flag applies that check instead and also turns the
        // button off while loading, a guard that Next lacks.
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, end = 8.dp)
        ) {
            // todo move to function
            OutlinedIconButton(
                onClick = {
                    loginViewModel.updateErrorMessage("")
                    when (getState) {
                        GetLoginProgressState.EMAIL -> {
                            loginViewModel.checkEmailRegistration()
                        }
                        GetLoginProgressState.PASSWORDRESETREQUEST -> {
                            loginViewModel.resetPasswordRequest()
                        }
                        GetLoginProgressState.ENTERTEMPPASSWORD -> {
                            loginViewModel.checkResetToken()
                        }
                        else -> {}
                    }
                },
                // Hidden once a success message is shown and the app is no longer loading
                modifier = Modifier.size(
                    if (!loginViewModel.appLoading && loginViewModel.successMessage.isNotEmpty()) 0.dp else 58.dp
                ),
                enabled = if (loading == true) false else loginViewModel.emailEnabled()
            ) {
                // The arrow icon is auto-mirrored, so it points the other way in right-to-left
                // layouts.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = "next"
                )
            }
        }
        // fillMaxHeight(1f) takes the remaining height, and bottom alignment places the note 48dp
        // above the bottom edge. The note column gets 72% of the width and a quarter of that
        // height.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, bottom = 48.dp)
                .fillMaxHeight(1f)
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxHeight(0.25f)
                    .fillMaxWidth(0.72f).padding(end = 4.dp)
            ) {
                // EMAIL shows the no-unrelated-email note. Every other state, including ones
                // without a branch above, shows the spam-folder hint.
                when (getState) {
                    GetLoginProgressState.EMAIL -> {
                        Text(
                            text = "We will not send you any emails unless it directly affects this app",
                            fontSize = 18.sp,
                            color = Color.White.copy(alpha = 0.4f)
                        )
                    }
                    else -> {
                        Text(
                            text = "Check your spam/junk folder if the email hasn't arrived",
                            fontSize = 18.sp,
                            color = Color.White.copy(alpha = 0.4f)
                        )
                    }
                }
            }
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxHeight(0.25f)
                    .fillMaxWidth(1f)
                    .padding(start = 16.dp, top = 8.dp)
            ) {
            }
        }
    }
}
