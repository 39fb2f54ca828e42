/*
 * Fetches current weather from the connector backend and exposes it to the UI. getWeather posts
 * the key, units and coordinates through the shared Ktor client on the IO dispatcher. It parses
 * the reply with WeatherDataParserImpl and stores the Report in a StateFlow that starts as null.
 * clearLogin resets the logged-in flag and swaps the client, so later requests go through the new
 * one.
 */
package com.veldazo.viewbuilder.model.weather

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldazo.viewbuilder.model.login.GetWeatherPost
import com.veldazo.viewbuilder.ui.HostNameProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class WeatherViewModel: ViewModel() {

    /**
     * Compose state, so UI that reads it during composition recomposes when it changes; within
     * this class it is only ever set to false.
     */
    private val isConnectorLoggedInState = mutableStateOf(false)
    private fun setConnectorLoggedIn(value: Boolean) { isConnectorLoggedInState.value = value }
    fun isConnectorLoggedIn(): Boolean {
        return isConnectorLoggedInState.value }
    /**
     * Null until the first response is parsed. Callers get the read-only view, so only this class
     * writes it.
     */
    private val _currentWeather = MutableStateFlow<Report?>(null)
    private val currentWeather: StateFlow<Report?> = _currentWeather.asStateFlow()
    fun getCurrentWeather(): StateFlow<Report?> {
        return currentWeather
    }

    /**
     * A var because clearLogin replaces it. getWeather fetches it through getClient at request
     * time, so it picks up the replacement.
     */
    private var client = HttpClient(CIO)
    fun getClient(): HttpClient {
        return client
    }


    /**
     * Marks the connector as logged out and replaces the shared client with a new one. A failure
     * while closing is only logged.
     */
    fun clearLogin() {
        setConnectorLoggedIn(false)
        try {
            client.close()
            // If close throws, this line is skipped and the closed client stays in place.
            client = HttpClient(CIO)
        }
        catch (e: Exception) {
            print(e.toString())
            Log.d("clearLogin", e.toString())
        }
    }




    fun getWeather(accessToken: String, apiKey: String, latitude: Double, longitude: Double, units: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The access token goes out as the authorization header value exactly as given.
                val response  = getClient().post(HostNameProvider.hostNameConnector + "/connector/weather") {
                    header("authorization", accessToken)
                    contentType(ContentType.Application.Json)
                    // The body is serialized to a JSON string by hand; the client has no content negotiation
                    setBody(Json.encodeToString(GetWeatherPost.serializer(), GetWeatherPost(apiKey, units, latitude, longitude)))
                }

                val weatherJsonString = response.bodyAsText()
                Log.d("connector weather", weatherJsonString)
                val parser = WeatherDataParserImpl()
                val weatherReport = parser.mapWeatherData(response.bodyAsText())
                // A failed parse still yields a default-filled Report, which replaces the previous
                // value. Exceptions from the request jump to the catch and leave the flow
                // unchanged.
                _currentWeather.value = weatherReport
                Log.d("connector weather", "")
                return@launch
            }

            catch (e: Exception) {
                print(e.toString())
                Log.d("getWeather", e.toString())
            }
        }
    }

}
