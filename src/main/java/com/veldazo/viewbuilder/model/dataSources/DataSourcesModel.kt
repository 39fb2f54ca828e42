/*
 * A view model that lists, tests, adds, updates and deletes data sources over HTTP and exposes
 * each outcome as a read-only state flow for the screens to observe. Each network method launches
 * a coroutine in viewModelScope on the IO dispatcher. It uses the one shared Ktor CIO client,
 * sends the access token as the authorization header, parses the reply text as JSON and writes the
 * result into the private mutable flows. Add, update and delete share the save state and save
 * message. When one of them succeeds, it pauses, closes the sheet and dialog, resets the save
 * state and calls getDataSources so the list is reloaded.
 */
package com.veldazo.viewbuilder.model.dataSources

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.ui.HostNameProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class DataSourcesModel: ViewModel() {
    /**
     * Stays null until a load succeeds. After that it holds the server's array, or an empty array
     * when the reply has no dataSources key.
     */
    private val _dataSources = MutableStateFlow<JSONArray?>(null)
    val dataSources = _dataSources.asStateFlow()

    private val _showDetails = MutableStateFlow(false)
    val showDetails = _showDetails.asStateFlow()

    /**
     * The record being shown or edited starts as a default DataSource, and a successful delete
     * puts it back to that default.
     */
    private val _dataSource = MutableStateFlow(DataSource())
    val dataSource = _dataSource.asStateFlow()

    /**
     * Starts at IDLE. testConnection only ever sets FAILED or OK, so going back to IDLE is up to
     * callers through updateTestState.
     */
    private val _testState = MutableStateFlow(TestConnState.IDLE)
    val testState = _testState.asStateFlow()

    /**
     * Holds the server's message or the exception text from a failed test. testConnection does not
     * reset it when a test succeeds.
     */
    private val _testResults = MutableStateFlow<String?>(null)
    val testResults = _testResults.asStateFlow()

    /**
     * Shared by add, update and delete, so only one save outcome can be shown at a time. The
     * network methods set OK, DELETED or FAILED and then go back to NONE after a success.
     */
    private val _savingRecordState = MutableStateFlow(SaveState.NONE)
    val savingRecordState = _savingRecordState.asStateFlow()

    /**
     * Holds the server's error text or an exception text after a failure, and an empty string
     * after a success.
     */
    private val _saveMessage = MutableStateFlow<String?>(null)
    val saveMessage = _saveMessage.asStateFlow()

    /**
     * Successful add, update and delete calls set this to false to close the sheet.
     */
    private val _showNewDsSheet = MutableStateFlow(false)
    val showNewDsSheet = _showNewDsSheet.asStateFlow()

    private val _showHelp = MutableStateFlow(false)
    val showHelp = _showHelp.asStateFlow()

    private val _openAlertDialog = MutableStateFlow(false)
    val openAlertDialog = _openAlertDialog.asStateFlow()


    fun updateShowDetails(_val: Boolean){
        _showDetails.value = _val
    }

    /**
     * Set only through updateDataSourceTypeId. testConnection takes the type from the DataSource
     * it is given instead.
     */
    private val _dataSourceTypeId = MutableStateFlow(0)
    val dataSourceTypeId = _dataSourceTypeId.asStateFlow()
    fun updateDataSourceTypeId(_val: Int){
        _dataSourceTypeId.value = _val
    }


    fun updateDataSource(_val: DataSource){
        _dataSource.value = _val
    }

    fun updateTestState(_val: TestConnState){
        _testState.value = _val
    }


    fun updateSavingState(_val: SaveState){
        _savingRecordState.value = _val
    }

    fun updateShowNewDsSheet(_val: Boolean){
        _showNewDsSheet.value = _val
    }

    fun updateShowHelp(_val: Boolean){
        _showHelp.value = _val
    }

    fun updateOpenAlertDialog(_val: Boolean){
        _openAlertDialog.value = _val
    }



    /**
     * One client serves every request in this model, and onCleared closes it.
     */
    val client = HttpClient(CIO)

    // The client is released with the model.
    override fun onCleared() {
        client.close()
    }

    /**
     * Why the list last failed to load; empty while it loads and once it has loaded. The list
     * itself stays null, so the screens can tell a failure from a load still under way.
     */
    private val _loadError = MutableStateFlow("")
    val loadError = _loadError.asStateFlow()

    /**
     * Sends a GET to the web host. On success it replaces the list and clears loadError. Any
     * exception, such as a network failure or a body that is not JSON, leaves the list as it was
     * and stores the exception text in loadError. Example: a reply of {"error":"x"} parses without
     * error but has no dataSources key, so the list becomes empty and loadError becomes "".
     */
    fun getDataSources(accessToken: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = HostNameProvider.hostNameWeb + "/api/dataSources"
                val response: HttpResponse = client.request(url) {
                    header(
                        "authorization",
                        accessToken
                    )
                    contentType(ContentType.Application.Json)
                    method = HttpMethod.Get
                }
                Log.d("DataSourcesModel", response.bodyAsText())
                val json = JSONObject(response.bodyAsText())

             if(  json.has("dataSources")){
                 _dataSources.value =  json.getJSONArray("dataSources")
             }else{
                 _dataSources.value = JSONArray()
             }

                // The error is cleared only after a parse succeeds, so a failed retry keeps the
                // old error text.
                _loadError.value = ""
                Log.d("getDataSources", json.toString())
            } catch (e: Exception) {
                print(e.toString())
                Log.d("getDataSources", e.toString())
                _loadError.value = e.toString()
            }
        }
    }


    /**
     * Posts to the connector proxy with the stored credentials and an empty request list, so the
     * test only checks that the destination can be reached. The server's reply, not the HTTP
     * status, decides the result.
     */
    fun testConnection(accessToken: String, ds: DataSource){
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val destination = JSONObject()
                // The path is fixed here and is not taken from ds.
                destination.put("path", "/idp/api")
                destination.put("username", ds.username)
                destination.put("password",ds.password)
                destination.put("destination", ds.destination)
                destination.put("dataSourceTypeId", ds.dataSourceTypeId)
                destination.put("authenticationType", ds.authenticationType)

                val json = JSONObject()
                json.put("destination", destination)

                val payload = JSONObject()
                payload.put("requests", JSONArray())

                // The payload is sent as a string inside the outer object, not as a nested object.
                // With an empty list the body carries "payload":"{\"requests\":[]}".
                json.put("payload", payload.toString())


                val url = HostNameProvider.hostNameConnector + "/connector/proxy"
                val response: HttpResponse = client.request(url) {
                    method = HttpMethod.Post
                    header(
                        "authorization",
                        accessToken
                    )
                    setBody(json.toString())
                    contentType(ContentType.Application.Json)
                }

                val result =response.bodyAsText()
                val resultJson = JSONObject(result)
                // The two checks are independent. A reply with both error and responses ends as OK
                // with the message still set. A reply with neither key leaves testState unchanged.
                if(  resultJson.has("error")){
                    _testState.value = TestConnState.FAILED
                    // If error is present but message is not, getString throws, and the catch
                    // marks the test FAILED with the exception text instead.
                    _testResults.value = resultJson.getString("message")
                }
                if(  resultJson.has("responses")){
                   _testState.value = TestConnState.OK
                }
                Log.d("testConn", resultJson.toString())

            } catch (e: Exception) {
                print(e.toString())
                Log.d("getDataSources", e.toString())
                _testResults.value = e.toString()
                _testState.value = TestConnState.FAILED
            }
        }
    }

    /**
     * Posts ds unchanged as the request body. The caller builds the record's JSON.
     */
    fun addDataSource(accessToken: String, ds: JSONObject){
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = HostNameProvider.hostNameWeb + "/api/addDataSource"
                val response: HttpResponse = client.request(url) {
                    method = HttpMethod.Post
                    header(
                        "authorization",
                        accessToken
                    )
                    setBody(ds.toString()) //body
                    contentType(ContentType.Application.Json)
                }
                Log.d("addDataSource", response.bodyAsText())
                val result =response.bodyAsText()
                val json = JSONObject(result)

                // An ok of false with no error key changes no state, so the sheet stays open in
                // whatever save state it had.
                if(  json.has("error")){
                    _savingRecordState.value = SaveState.FAILED
                    _saveMessage.value = json.getString("error")
                }
                if(  json.has("ok")) {
                    if( json.getBoolean("ok")){
                        _savingRecordState.value = SaveState.OK
                        _saveMessage.value = ""
                        // Keeps OK visible for half a second before the sheet closes. delay
                        // suspends the coroutine and does not block the IO thread.
                        delay(500)
                        _showNewDsSheet.value = false
                        _savingRecordState.value = SaveState.NONE
                        _openAlertDialog.value = false
                        // This starts the reload as a separate coroutine, so this one finishes
                        // without waiting for the list.
                        this@DataSourcesModel.getDataSources(accessToken)
                    }
                }

                Log.d("addDataSource", json.toString())
            } catch (e: Exception) {
                print(e.toString())
                Log.d("getDataSources", e.toString())
                _savingRecordState.value = SaveState.FAILED
                _saveMessage.value = e.toString()
            }
        }
    }


    /**
     * An overload of the one-argument setter above. This one posts to the server and follows the
     * same reply handling and success sequence as addDataSource.
     */
    fun updateDataSource(accessToken: String, ds: JSONObject){
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = HostNameProvider.hostNameWeb + "/api/updateDataSource"
                val response: HttpResponse = client.request(url) {
                    method = HttpMethod.Post
                    header(
                        "authorization",
                        accessToken
                    )
                    setBody(ds.toString()) //body
                    contentType(ContentType.Application.Json)
                }
                Log.d("updateDataSource", response.bodyAsText())
                val result =response.bodyAsText()
                val json = JSONObject(result)

                if(  json.has("error")){
                    _savingRecordState.value = SaveState.FAILED
                    _saveMessage.value = json.getString("error")
                }
                if(  json.has("ok")) {
                    if( json.getBoolean("ok")){
                        _savingRecordState.value = SaveState.OK
                        _saveMessage.value = ""
                        // Same half-second pause as in addDataSource. Here the dialog is closed
                        // before the save state is reset, the reverse of addDataSource.
                        delay(500)
                        _showNewDsSheet.value = false
                        _openAlertDialog.value = false
                        _savingRecordState.value = SaveState.NONE
                        this@DataSourcesModel.getDataSources(accessToken)
                    }
                }

                Log.d("updateDataSource", json.toString())
            } catch (e: Exception) {
                print(e.toString())
                Log.d("getDataSources", e.toString())
                _savingRecordState.value = SaveState.FAILED
                _saveMessage.value = e.toString()
            }
        }
    }


    /**
     * Sends only the id. For example, an id of 7 gives the body {"dataSourceId":7}. A success
     * reports DELETED instead of OK and waits 250 ms instead of 500.
     */
    fun deleteDataSource(accessToken: String, dataSourceId : Int){
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val json = JSONObject()
                json.put("dataSourceId",dataSourceId)
                val url = HostNameProvider.hostNameWeb + "/api/deleteDataSource"
                val response: HttpResponse = client.request(url) {
                    method = HttpMethod.Post
                    header(
                        "authorization",
                        accessToken
                    )
                    setBody(json.toString()) //body
                    contentType(ContentType.Application.Json)
                }
                Log.d("deleteDataSource", response.bodyAsText())
                val result =response.bodyAsText()
                val resultJson = JSONObject(result)
                if(resultJson.has("error")){
                    _savingRecordState.value = SaveState.FAILED
                    _saveMessage.value = resultJson.getString("error")
                }
                if(resultJson.has("ok") ) {
                    if( resultJson.getBoolean("ok") ){
                        _savingRecordState.value = SaveState.DELETED
                        _saveMessage.value = ""
                        delay(250)
                        _showNewDsSheet.value = false
                        _savingRecordState.value = SaveState.NONE
                        // The deleted record is replaced with a default DataSource, so no screen
                        // keeps showing a record that no longer exists on the server.
                        _dataSource.value = DataSource()
                        _openAlertDialog.value = false
                        this@DataSourcesModel.getDataSources(accessToken)
                    }
                }
                Log.d("addDataSource", resultJson.toString())
            } catch (e: Exception) {
                print(e.toString())
                Log.d("getDataSources", e.toString())
                // Exceptions from the request or from parsing all come here and are reported
                // through the same save flows as a server error.
                _savingRecordState.value = SaveState.FAILED
                _saveMessage.value = e.toString()
            }
        }
    }

}
