/*
 * Posts the settings JSON to the web host's updateVbUserProfile endpoint, sending the access token
 * as the authorization header, and reports the outcome through the view model's saving state and
 * message. The top-level function creates the class and runs that request in one call.
 */
package com.veldazo.viewbuilder.model.login

import android.util.Log
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.dataSources.SaveState
import com.veldazo.viewbuilder.ui.HostNameProvider
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

class LoginViewModelUpdateUserProfile  (
    private val settings: JSONObject,
    private val viewModel: LoginViewModel,
    private val accessToken:String,
    )
{
suspend fun updateUserProfile()
{
    Log.d("updating profile", settings.toString())
    try {
        val response: HttpResponse = viewModel.client.request(urlString = "${HostNameProvider.hostNameWeb}/api/updateVbUserProfile")
        {
            this.method = HttpMethod.Post
            header("authorization",accessToken)
            contentType(ContentType.Application.Json)
            setBody(settings.toString())
        }
        Log.d("updateUserProfile", response.bodyAsText())
        var js = JSONObject(response.bodyAsText())
        // The error and ok checks are independent, so a reply holding both an error and ok true
        // ends with state OK and an empty message.
        if (js.has("error")) {
            viewModel._savingRecordState.value = SaveState.FAILED

            viewModel._saveMessage.value = js.getString("error")

        }
        // A reply where ok is false, or with neither key, leaves the state and message as they
        // were.
        if (js.has("ok")) {
            if (js.getBoolean("ok")) {
                // Show the success state briefly, then reset it
                viewModel._savingRecordState.value = SaveState.OK
                viewModel._saveMessage.value = ""
                // The suspension lets observers see OK for about half a second before NONE
                // replaces it.
                delay(500)
                viewModel._savingRecordState.value = SaveState.NONE
            }
        }

    }
    catch (e:Exception)
    {
        // A cancelled caller is not a failed save; network or JSON parse failures are shown.
        if (e is CancellationException) throw e
        Log.d("updateUserProfile",e.toString())
        viewModel._savingRecordState.value = SaveState.FAILED
        viewModel._saveMessage.value = e.toString()
    }
}
}

// Sends the settings as the user's profile, as LoginViewModel.updateUserProfile asks.
suspend fun updateUserProfileRequest(settings: JSONObject, viewModel: LoginViewModel, accessToken: String) {
    LoginViewModelUpdateUserProfile(settings, viewModel, accessToken).updateUserProfile()
}
