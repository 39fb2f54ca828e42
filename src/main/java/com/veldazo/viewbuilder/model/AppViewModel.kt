/*
 * Holds app-wide UI state in Compose state objects, and owns the HTTP client and the socket
 * connection. Setters are private, so composables can only read the state and must change it
 * through the update functions or the network calls. connectorAuth posts the credentials to the
 * connector and, on an "ok" reply, stores the token and sets the login flag. connectToSocket
 * forwards each incoming message's JSON to the AlarmsModel in the view model store. clearLogin
 * swaps in a fresh client, while onCleared closes the client and the socket for good.
 */
package com.veldazo.viewbuilder.model

import android.util.Log

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.veldazo.viewbuilder.api.IOMessagingService
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.login.GrantVerificationPost
import com.veldazo.viewbuilder.ui.getViewModelStore

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.socket.emitter.Emitter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AppViewModel: ViewModel() {

    /**
     * Stays null until the first connectToSocket call, so the safe calls make closeSocket a no-op
     * before then.
     */
    private var ioThread:IOMessagingService? = null

    /**
     * Backed by snapshot state, so composables that read isConnectorLoggedIn recompose when it
     * flips.
     */
    private val isConnectorLoggedInState = mutableStateOf(false)
    var isConnectorLoggedIn: Boolean
        get() = isConnectorLoggedInState.value
        private set(value) {
            isConnectorLoggedInState.value = value
        }

    private val accessTokenState = mutableStateOf("")
    var accessToken: String
        get() = accessTokenState.value
        private set(value) {
            accessTokenState.value = value
        }

    /**
     * Holds the index of the selected nav bar item, starting at 0; the int state stores it
     * unboxed.
     */
    private val navBarLocationState = mutableIntStateOf(0)
    var navBarLocation: Int
        get() = navBarLocationState.intValue
        private set(value) {
            navBarLocationState.intValue = value
        }
    fun updateNavBarLocation(
        navBarLocationIn: Int
    ) {
        navBarLocation = navBarLocationIn
    }

    /**
     * Starts on "Settings", the root of the settings screens.
     */
    private val settingsScreenLocationState = mutableStateOf("Settings")
    var settingsScreenLocation: String
        get() = settingsScreenLocationState.value
        private set(value) {
            settingsScreenLocationState.value = value
        }
    fun updateSettingsScreenLocation(
        settingsScreenLocationIn: String
    ) {
        settingsScreenLocation = settingsScreenLocationIn
    }

    // client for all http requests
    var client = HttpClient(CIO)

    // subscribe to a tracker id to receive updates from N4
    fun connectToSocket(userId: String, hostName: String) {
        // The first socket argument must be an org.json.JSONObject; it is reparsed into the app's
        // JSONObject through its string form. Any failure in the cast or in the alarm update is
        // logged and the message is dropped.
        val onNewN4Message = Emitter.Listener { args ->
            try {
                val data = (args[0] as org.json.JSONObject)
                val json = JSONObject(data.toString())
                Log.d("new message", json.toString())
                // If there is no view model store or no "alarmsModel" entry in it, the message is
                // ignored without any log.
                getViewModelStore()?.let {
                    it.get("alarmsModel")?.let { value: ViewModel ->
                        (value as AlarmsModel).updateAlarms(json.toString())
                    }
                }

            } catch (e: Exception) {
                Log.d("onNewN4Message", e.toString())
            }
        }
        // A socket from an earlier call is closed first, so only one stays connected.
        ioThread?.stop()
        ioThread = IOMessagingService(
            userId,
            hostName,
            onNewN4Message
        )

        ioThread?.run()

        Log.d("connectToSocket", "complete")
    }

    // unsubscribe from socket
    fun closeSocket() {
        // ioThread is not cleared here, so a later connectToSocket calls stop on it again before
        // it replaces it.
        ioThread?.stop()
    }

    /**
     * The closed client is replaced, so the next login's requests have a working one.
     */
    fun clearLogin() {
        // The flag drops first, while accessToken keeps its last value.
        isConnectorLoggedIn = false
        // If close throws, the assignment is skipped and the closed client stays in place.
        try {
            client.close()
            client = HttpClient(CIO)
        }
        catch (e: Exception) {
            System.out.print(e.toString())
            Log.d("clearLogin", e.toString())
        }
    }

    // The socket and the client are released with the view model.
    override fun onCleared() {
        closeSocket()
        // The client is not replaced here, because the view model is finished.
        client.close()
    }

    // Logs in to get access token
    fun connectorAuth(
        hostName: String,
        username: String,
        password: String
    ) {
        // The call returns at once; the outcome is seen only through isConnectorLoggedIn and
        // accessToken.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                var response = client.post(hostName + "/connector/auth") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        Json.encodeToString(
                            GrantVerificationPost(
                                username = username,
                                password = password
                            )
                        )
                    )
                }
                Log.d("connector auth", response.status.toString())
                val jsonData = response.bodyAsText()
                val data = JSONObject(jsonData)
                // With {"message":"ok","accessToken":"abc"} the token becomes "abc" and the flag
                // turns true. A reply such as {"message":"denied"} changes neither, and only an
                // exception sets the flag false.
                if (data.has("message") && (data.get("message") == "ok") && data.has("accessToken")) {
                    accessToken = data.getString("accessToken")

                    isConnectorLoggedIn = true
                }
            }
            catch (e: Exception) {
                System.out.print(e.toString())
                Log.d("connectorAuth", e.toString())
                isConnectorLoggedIn = false
            }
        }
    }

    /**
     * Sends the same request to /connector/auth and handles the reply like connectorAuth; only the
     * log tag in the catch differs.
     */
    fun sendMessage(
        hostName: String,
        username: String,
        password: String
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                var response = client.post(hostName + "/connector/auth") {
                    contentType(ContentType.Application.Json)
                    setBody(
                        Json.encodeToString(
                            GrantVerificationPost(
                                username = username,
                                password = password
                            )
                        )
                    )
                }
                Log.d("connector auth", response.status.toString())
                val jsonData = response.bodyAsText()
                val data = JSONObject(jsonData)
                if (data.has("message") && (data.get("message") == "ok") && data.has("accessToken")) {
                    accessToken = data.getString("accessToken")

                    isConnectorLoggedIn = true
                }
            } catch (e: Exception) {
                System.out.print(e.toString())
                Log.d("sendMessage", e.toString())
                isConnectorLoggedIn = false
            }
        }
    }

}
