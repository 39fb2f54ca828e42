/*
 * Holds the state of a query screen as StateFlows that the UI reads and replaces through one-line
 * setters. getQuery posts the query text, with the connection fields of the current dataSource, to
 * the connector proxy. It moves getState through INPROGRESS to OK or FAILED and fills the table
 * headings and rows from the first response. Saved queries live in the "savedQueries" array of the
 * general settings JSON. loadQueriesFromSettings copies that array into savedQueries, and
 * setNewGeneralSettingsQueries edits, removes or appends entries in it.
 */
package com.veldazo.viewbuilder.model.query

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.GetDataState
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.ui.HostNameProvider
import com.veldazo.viewbuilder.utils.Utils
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class QueryModel: ViewModel() {
    /**
     * Created once per model and used by every getQuery call, so requests share one CIO engine
     * until onCleared.
     */
    val client = HttpClient(CIO)

    // The client is released with the model.
    override fun onCleared() {
        client.close()
    }

    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()

    /**
     * getQuery sets INPROGRESS at the start, then OK or FAILED; NONE is only the initial value
     * unless a caller sets it.
     */
    private val _getState = MutableStateFlow<GetDataState>(GetDataState.NONE)
    val getState = _getState.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage = _errorMessage.asStateFlow()

    /**
     * Compared against each saved entry's "id" in setNewGeneralSettingsQueries to decide between
     * edit/remove and append.
     */
    private val _selectedQueryId = MutableStateFlow("")
    val selectedQueryId = _selectedQueryId.asStateFlow()

    private val _showDsSheet = MutableStateFlow(false)
    val showDsSheet = _showDsSheet.asStateFlow()
    private val _showSavedQueriesSheet = MutableStateFlow(false)
    val showSavedQueriesSheet = _showSavedQueriesSheet.asStateFlow()
    private val _savedQueries = MutableStateFlow(JSONArray())
    val savedQueries = _savedQueries.asStateFlow()
    private val _dataSource = MutableStateFlow(DataSource())
    val dataSource = _dataSource.asStateFlow()
    private val _showHideQuery = MutableStateFlow(false)
    val showHideQuery = _showHideQuery.asStateFlow()

    /**
     * Filled only from a successful getQuery response and never cleared there, so a response
     * without columnNames or rows leaves the previous table in place.
     */
    private val _tableHeadings = MutableStateFlow(JSONArray())
    val tableHeadings = _tableHeadings.asStateFlow()
    private val _tableRows = MutableStateFlow(JSONArray())
    val tableRows = _tableRows.asStateFlow()

    /**
     * Each setter replaces the flow value, and collectors see a change only when the new value
     * differs from the old one by equals.
     */
    fun updateQuery(_val: String){ _query.value = _val }
    fun updateGetState(_val: GetDataState){ _getState.value = _val }
    fun updateErrorMessage(_val: String){ _errorMessage.value = _val }
    fun updateSelectedQueryId(_val: String){ _selectedQueryId.value = _val }
    fun updateShowDsSheet(_val: Boolean){ _showDsSheet.value = _val }
    fun updateShowSavedQuerySheet(_val: Boolean){ _showSavedQueriesSheet.value = _val }
    fun updateDataSource(_val: DataSource){ _dataSource.value = _val }
    fun updateShowHideQuerySheet(_val: Boolean){ _showHideQuery.value = _val }

    /**
     * Runs on the IO dispatcher, reading dataSource.value at send time, so later calls to
     * updateDataSource do not change a request already built.
     */
    fun getQuery(accessToken:String, queryText: String){
        viewModelScope.launch(Dispatchers.IO){
            try {
                _errorMessage.value = ""
                _getState.value = GetDataState.INPROGRESS

                val destination = JSONObject()
                destination.put("path", "/idp/api")
                destination.put("username", dataSource.value.username)
                destination.put("password", dataSource.value.password)
                destination.put("destination", dataSource.value.destination)
                destination.put("dataSourceTypeId", dataSource.value.dataSourceTypeId)
                destination.put("authenticationType", dataSource.value.authenticationType)

                val requestBody = JSONObject()
                requestBody.put("destination", destination)

                val queryRequest = JSONObject()
                queryRequest.put("message", "Query")
                queryRequest.put("node", "slot:")
                queryRequest.put("query", queryText)
                val requests = JSONArray()
                requests.put(queryRequest)

                val payload = JSONObject()
                payload.put("requests", requests)

                // The payload is stored as a serialized string, so the body carries the requests
                // JSON inside a string field and not as a nested object.
                requestBody.put("payload", payload.toString())

                // The access token is sent unchanged as the authorization header, with no scheme
                // prefix added here.
                val response: HttpResponse = client.post("${HostNameProvider.hostNameConnector}/connector/proxy") {
                    header("authorization", accessToken)
                    contentType(ContentType.Application.Json)
                    setBody(requestBody.toString())
                }
                val dataJson = response.bodyAsText()
                Log.d("getQuery", dataJson)
                val jsonObject = JSONObject(response.bodyAsText())
                // The error check runs after this block, so a body holding both "responses" and
                // "error" ends as FAILED.
                if(jsonObject.has("responses")){
                    val responses = jsonObject.getJSONArray("responses")
                    _getState.value = GetDataState.OK
                    // Only the first response is read, and an empty responses array gives OK with
                    // the table left unchanged.
                    if(responses.length() > 0){
                        val queryJson = responses.getJSONObject(0)
                        queryJson.getJSONArray("rows")

                        if(queryJson.has("config")){
                            val config = queryJson.getJSONObject("config")
                            if(config.has("columnNames")){
                                val columnNames = config.getJSONArray("columnNames")
                                _tableHeadings.value = columnNames
                            }
                        }
                        if(queryJson.has("rows"))
                            _tableRows.value = queryJson.getJSONArray("rows")
                    }

                }
                if(jsonObject.has("error")){
                    _getState.value = GetDataState.FAILED
                    // The text comes from the top-level "message" key, and if that key is absent
                    // getString throws, so the catch block reports the exception text instead.
                    _errorMessage.value = jsonObject.getString("message")
                }
            }catch (e:Exception){
                // Network failures, non-JSON bodies and missing keys all end here as FAILED, with
                // the exception's string as the message.
                _errorMessage.value = e.toString()
                _getState.value = GetDataState.FAILED
                Log.d("getQuery", e.toString())
            }
        }
    }

    /**
     * If the key is absent, savedQueries keeps its previous list.
     */
    fun loadQueriesFromSettings(generalSettings: JSONObject) {
        if(generalSettings.has("savedQueries")){
            val queries = generalSettings.getJSONArray("savedQueries")
            _savedQueries.value = queries
        }
    }

    // With isUpdate the selected saved query is overwritten, otherwise it is removed.
    fun setNewGeneralSettingsQueries(loginViewModel: LoginViewModel, dsName: String, destination: String, query:String, isUpdate:Boolean): JSONObject{
        // The settings object of the LoginViewModel is modified in place and also returned, so the
        // caller's copy already holds the change.
        val generalSettings = loginViewModel.generalSettings
        // When no saved query has the selected id, a new entry is appended, whatever isUpdate says.
        val existing = if (generalSettings.has("savedQueries")) generalSettings.getJSONArray("savedQueries") else JSONArray()
        // Every entry needs an "id" string, because getString throws on an entry that lacks one.
        if((0 until existing.length()).any { existing.getJSONObject(it).getString("id") == selectedQueryId.value }){
            val savedQueries = generalSettings.getJSONArray("savedQueries")
            var itemIndex = -1
            for(savedQueryIndex in 0 until savedQueries.length()){
                val savedQuery = savedQueries.getJSONObject(savedQueryIndex)
                if(savedQuery.getString("id") == selectedQueryId.value){
                    if(isUpdate){
                        savedQuery.put("query", query)
                        savedQuery.put("dataSource", dsName)
                        savedQuery.put("destination", destination)
                    } else {
                        // If several entries share the selected id, only the last one is removed.
                        itemIndex = savedQueryIndex
                    }
                }
            }
            // itemIndex is set only on the remove path, so the editor reset and the closing of the
            // sheet happen only when an entry is removed, and never after an update.
            if(itemIndex > -1 ){
                savedQueries.remove(itemIndex)
                _query.value = ""
                _dataSource.value = DataSource()
                _savedQueries.value = savedQueries
                _showSavedQueriesSheet.value = false
            }
            generalSettings.put("savedQueries", savedQueries)

        } else {
            val savedQueries = existing
            val newQuery = JSONObject()
            // The new entry gets a six-character id from Utils.randomString.
            newQuery.put("id", Utils.randomString(6))
            newQuery.put("dataSource", dsName)
            newQuery.put("destination", destination)
            newQuery.put("query", query)

            // The flow receives the same array instance that the new entry is then appended to, so
            // the list it holds already includes newQuery.
            _savedQueries.value = savedQueries
            savedQueries.put(newQuery)

            generalSettings.put("savedQueries", savedQueries)
        }

        return generalSettings
    }
}
