/*
 * Holds the state for the alarm screens and talks to a connector service over HTTP to list alarm
 * classes, load and subscribe to open alarms, acknowledge alarms and apply pushed updates. Each
 * network method launches in viewModelScope and builds a JSON body that carries a data source's
 * credentials and a text-encoded payload of station requests. It posts that body to a path under
 * HostNameProvider.hostNameConnector, with the access token as the authorization header, and
 * parses the JSON reply into the public lists and flows. getAlarms fills alarms and records each
 * accepted SubscribeAlarm in currentSubscriptions, which removeServerSubscriptions later reads and
 * clears, while updateAlarms merges incoming rows into the same list and raises notificationEvent
 * for new ones. getState and errorMessage report progress and failures to the UI, and the single
 * HttpClient is closed in onCleared.
 */
package com.veldazo.viewbuilder.model.alarms

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.GetDataState
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.niagara.NiagaraDataSourceRequest
import com.veldazo.viewbuilder.model.niagara.NiagaraRequest
import com.veldazo.viewbuilder.ui.HostNameProvider
import com.veldazo.viewbuilder.utils.Utils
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
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A ViewModel, so viewModelScope is cancelled when the model is cleared, which also stops any
 * request still running in it.
 */
class AlarmsModel : ViewModel() {

    /**
     * No replay and no extra buffer, so a notification reaches only collectors active at emit
     * time, and emit suspends until each of them has taken it.
     */
    private val _notificationEvent = MutableSharedFlow<Alarm>()
    val notificationEvent = _notificationEvent.asSharedFlow()

    private val _alarms = mutableStateListOf<Alarm>()
    /**
     * The alarm list the screen shows, newest first. getAlarms rebuilds it from the query reply,
     * whose rows come ordered by timestamp desc. updateAlarms edits it in place, inserting new
     * alarms at index 0 and removing cleared ones.
     */
    val alarms: SnapshotStateList<Alarm> = _alarms.toMutableStateList()

    private val _showSettings: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val showSettings: StateFlow<Boolean> = _showSettings.asStateFlow()

    private val _currentSubscriptions = mutableStateListOf<Subscription>()
    /**
     * Station subscriptions confirmed in getAlarms replies, as destination and node pairs.
     * removeServerSubscriptions turns each one into an Unsubscribe request and then empties the
     * list.
     */
    val currentSubscriptions: SnapshotStateList<Subscription> = _currentSubscriptions.toMutableStateList()

    private val _dataSource: MutableStateFlow<DataSource> = MutableStateFlow(DataSource())
    val dataSource: StateFlow<DataSource> = _dataSource.asStateFlow()

    private val _alarmClasses = mutableStateListOf<AlarmClass>()
    /**
     * Alarm classes read from one station by getAlarmClasses, appended in reply order.
     */
    val alarmClasses: SnapshotStateList<AlarmClass> = _alarmClasses.toMutableStateList()

    /**
     * Request progress. getAlarmClasses sets INPROGRESS, and acknowledgeAlarm and updateAlarms set
     * UPDATING; each moves it on to NONE or, on failure, FAILED. getAlarmClasses goes back to NONE
     * even on failure.
     */
    private val _getState: MutableStateFlow<GetDataState> = MutableStateFlow(GetDataState.NONE)
    val getState: StateFlow<GetDataState> = _getState.asStateFlow()

    /**
     * Text for the UI, where an empty string means no error. It holds either a server message or
     * an exception's toString.
     */
    private val _errorMessage: MutableStateFlow<String> = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /**
     * Starts as the string "all"; this class only stores it.
     */
    private val _filter: MutableStateFlow<String> = MutableStateFlow("all")
    val filter: StateFlow<String> = _filter.asStateFlow()

    private val _showDetailsSheet: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val showDetailsSheet: StateFlow<Boolean> = _showDetailsSheet.asStateFlow()

    /**
     * Starts as a default Alarm(), so the flow holds a value before any alarm is picked.
     */
    private val _alarmSelected = MutableStateFlow(Alarm())
    val alarmSelected: StateFlow<Alarm> = _alarmSelected.asStateFlow()

    /**
     * One CIO client is shared by all requests of this model. Every call through it is a POST of
     * JSON with the access token in the authorization header.
     */
    val client = HttpClient(CIO)

    // The client is released with the model.
    override fun onCleared() {
        client.close()
    }

    fun updateShowSettings(_val: Boolean) {
        _showSettings.value = _val
    }

    fun updateDataSource(_val: DataSource) {
        _dataSource.value = _val
    }

    /**
     * getAlarmClasses appends to this list, so clearing it first keeps a reload from listing each
     * class twice.
     */
    fun clearAlarmClasses() {
        alarmClasses.clear()
    }

    fun updateGetState(_val: GetDataState) {
        _getState.value = _val
    }

    fun updateErrorMessage(_val: String) {
        _errorMessage.value = _val
    }

    /**
     * getAlarms also clears the list itself when it starts.
     */
    fun clearAlarms() {
        alarms.clear()
    }

    fun updateFilter(_val: String) {
        _filter.value = _val
    }

    fun updateShowDetailsSheet(_val: Boolean) {
        _showDetailsSheet.value = _val
    }

    fun updateAlarmSelected(_val: Alarm) {
        _alarmSelected.value = _val
    }

    private val _buttonPressed = MutableStateFlow(false)
    val buttonPressed: StateFlow<Boolean> = _buttonPressed.asStateFlow()
    fun updateButtonPressed(_val: Boolean) {
        _buttonPressed.value = _val
    }

    private val _notificationMessage = MutableStateFlow("")
    val notificationMessage: StateFlow<String> = _notificationMessage.asStateFlow()
    fun updateNotificationMessage(_val: String) {
        _notificationMessage.value = _val
    }

    // Ids of the data sources whose alarms are ticked in the settings list.
    val alarmDataSourceIds = mutableStateListOf<Int>()
    /**
     * Adds the id once and ignores a second add of the same id. Because of that,
     * removeAlarmFromClass, which drops the first matching value, removes it fully; removing an
     * absent id changes nothing.
     */
    fun addAlarmToClass(dataSourceId: Int) {
        if (!alarmDataSourceIds.contains(dataSourceId)) alarmDataSourceIds.add(dataSourceId)
    }
    fun removeAlarmFromClass(dataSourceId: Int) {
        alarmDataSourceIds.remove(dataSourceId)
    }

    // The alarm list as a plain list, and whether an alarms reply has arrived yet.
    val mutableAlarmsFlatForCurrentDataSource: StateFlow<List<Alarm>> =
        snapshotFlow { alarms.toList() }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Written only at the end of a getAlarms reply that carries responses, and only ever set to
     * true. private set keeps other classes from writing it, so once true it stays true for this
     * model.
     */
    var flatResponseReceived by mutableStateOf(false)
        private set

    /**
     * Loads the alarm classes of one station into alarmClasses. It sends ds's credentials and a
     * fixed BQL query through the connector proxy, then reads name, displayName and slotPath from
     * each row of the first response.
     */
    fun getAlarmClasses(
        accessToken: String,
        ds: DataSource,
    ) {
        // Runs on the main dispatcher (the request suspends, it does not block), so the rows are
        // added on the thread the settings list iterates them on.
        viewModelScope.launch {
            try {
                // Cleared first, so a message from an earlier call doesn't stay shown while this
                // one runs.
                _errorMessage.value = ""
                _getState.value = GetDataState.INPROGRESS

                // The destination block: the path, credentials and type the proxy uses to reach
                // the station behind this data source.
                val req = JSONObject()
                req.put("path", "/idp/api")
                req.put("username", ds.username)
                req.put("password", ds.password)
                req.put("destination", ds.destination)
                req.put("dataSourceTypeId", ds.dataSourceTypeId)
                req.put("authenticationType", ds.authenticationType)

                val requestBody = JSONObject()
                requestBody.put("destination", req)

                val query = JSONObject()
                query.put("requests", JSONArray())

                // The payload is a JSON document stored as a string value, not as a nested object,
                // so the proxy receives it as text. It holds one Query request on slot:/ whose BQL
                // returns name, displayName and slotPath for every alarm:AlarmClass component.
                requestBody.put(
                    "payload",
                    "{\n" +
                        "\t\"requests\": [{\n" +
                        "\t\t\"message\": \"Query\",\n" +
                        "\t\t\"node\": \"slot:/\",\n" +
                        "\t\t\"query\": \"station:|slot:/|bql: select name as 'name', toString as 'displayName', slotPath as 'slotPath' where type = 'alarm:AlarmClass'\"\n" +
                        "\t}]\n" +
                        "}",
                )

                // The connector host is read on each call, so a changed host applies from the next
                // request.
                val proxyUrl = HostNameProvider.hostNameConnector + "/connector/proxy"
                val proxyBody: String = requestBody.toString()

                val httpResponse: HttpResponse =
                    client.request(proxyUrl) {
                        method = HttpMethod.Post
                        header("authorization", accessToken)
                        setBody(proxyBody)
                        contentType(ContentType.Application.Json)
                    }

                val response: String = httpResponse.bodyAsText()
                // A reply that is not JSON makes this constructor throw. The call then ends in the
                // catch, with the exception text as errorMessage.
                val obj = JSONObject(response)
                if (obj.has("responses")) {
                    val responses = obj.getJSONArray("responses")
                    // Only the first response is read, and it must have a rows array, or
                    // getJSONArray throws into the catch. Example: rows holding one object with
                    // name A, displayName Alarm A and slotPath /A add a single AlarmClass A.
                    if (responses.length() > 0) {
                        val resObj = responses.getJSONObject(0)
                        val rows = resObj.getJSONArray("rows")

                        for (i in 0 until rows.length()) {
                            val item = rows.getJSONObject(i)
                            val alarmClass = AlarmClass()
                            alarmClass.name = item.getString("name")
                            alarmClass.displayName = item.getString("displayName")
                            alarmClass.slotPath = item.getString("slotPath")
                            // Classes are added row by row, so a row missing a key throws after
                            // the earlier rows are already in the list.
                            alarmClasses.add(alarmClass)
                        }
                    }
                }
                // The error key is checked after the rows, so rows and an error message can both
                // show. The reply must then also have a message key, or getString throws.
                if (obj.has("error")) {
                    _errorMessage.value = obj.getString("message")
                }
                // getState goes back to NONE whether or not there was an error; only errorMessage
                // tells a failure apart.
                _getState.value = GetDataState.NONE
                Log.d("getAlarmClasses", obj.toString())
            } catch (e: Exception) {
                System.out.print(e.toString())
                _errorMessage.value = e.toString()
                _getState.value = GetDataState.NONE
                Log.d("getAlarmClasses", e.toString())
            }
        }
    }

    /**
     * Rebuilds alarms from every enabled alarm class in generalSettings.alarms, whose expected
     * shape is alarms: [{dataSource, alarmClasses: [{name, slotPath, enabled}]}]. For each
     * settings entry it looks up the named data source and makes one SubscribeAlarm per enabled
     * class, plus one QueryAlarms over all of them. That entry's requests then go in their own
     * proxy call. Reply rows become Alarm objects, and accepted subscriptions are stored in
     * currentSubscriptions.
     */
    fun getAlarms(
        accessToken: String,
        generalSettings: JSONObject,
        dataSources: JSONArray,
        userId: String,
    ) {
        // A failure in this block ends as FAILED with its text as the error message.
        // On the main dispatcher, so the list changes on the thread the Alarms tab iterates it on.
        viewModelScope.launch {
            try {
                // Holds one NiagaraDataSourceRequest per settings entry that yields requests. The
                // first loop fills it and the second loop sends it.
                val nReqs = ArrayList<NiagaraDataSourceRequest>()
                // Cleared before the settings check, so the list is empty even when the early
                // return below is taken. The subscriptions are recorded again from the reply.
                alarms.clear()
                currentSubscriptions.clear()
                Log.d("alarms", "getting alarms..." + getState.value)

                // Nothing is sent without an alarms key: the list stays empty and getState goes to
                // NONE with the guidance message.
                if (!generalSettings.has("alarms")) {
                    _errorMessage.value =
                        "No alarm classes settings enabled. Goto Settings -> Alarms and enable the alarm classes required. If you have no data sources setup, please add them by going to Settings -> Data Sources."
                    _getState.value = GetDataState.NONE
                    return@launch
                }
                val getAlarmsSettings = generalSettings.getJSONArray("alarms")
                for (i in 0 until getAlarmsSettings.length()) {
                    val settings = getAlarmsSettings.getJSONObject(i)
                    val dataSourceName = settings.getString("dataSource")
                    // Looked up by name in dataSources. The entry is only used if the record has
                    // dataSourceId, which is checked below.
                    val ds = Utils.getDataSourceDetailsByName(dataSources, dataSourceName)

                    val alarmClasses = settings.getJSONArray("alarmClasses")

                    val requests = ArrayList<NiagaraRequest>()
                    val filteredClasses = ArrayList<AlarmClass>()

                    // Each class needs name, slotPath and enabled. A missing key throws, and the
                    // whole call ends FAILED before any request is sent.
                    for (p in 0 until alarmClasses.length()) {
                        val item = alarmClasses.getJSONObject(p)
                        val name = item.getString("name")
                        val slotPath = item.getString("slotPath")
                        val enabled = item.getBoolean("enabled")
                        val ac = AlarmClass()
                        ac.name = name
                        ac.slotPath = slotPath
                        // Disabled classes get neither a subscription nor a place in the query.
                        if (enabled == true) {
                            filteredClasses.add(ac)
                            val nReq = NiagaraRequest()
                            nReq.message = "SubscribeAlarm"
                            nReq.node = "station:|" + slotPath
                            nReq.subscribe = true
                            requests.add(nReq)
                        }
                    }

                    // An entry with no enabled classes has no requests and is skipped below, so a
                    // query with an empty class list is never built.
                    if (filteredClasses.isNotEmpty()) {
                        val queryStringBuilder = StringBuilder()
                        queryStringBuilder.append("alarm:|bql:select * from openAlarms where alarmClass = ")

                        // Built once the enabled classes are known, so one QueryAlarms covers
                        // them all, newest first. With A and B enabled, the requests are:
                        // SubscribeAlarm A, SubscribeAlarm B, then query alarmClass = 'A' OR
                        // alarmClass ='B'.
                        for (c in 0 until filteredClasses.size) {
                            val alarmClass = filteredClasses[c]
                            val ac = alarmClass.name
                            var cName = "'" + ac + "'"
                            queryStringBuilder.append(cName)

                            if (c + 1 != filteredClasses.size) {
                                queryStringBuilder.append(" OR alarmClass =")
                            }
                        }
                        // With only class A enabled, the query reads alarm:|bql:select * from
                        // openAlarms where alarmClass = 'A' order by timestamp desc.
                        queryStringBuilder.append(" order by timestamp desc ")
                        val qNReq = NiagaraRequest()
                        qNReq.message = "QueryAlarms"
                        qNReq.node = "alarm:"
                        qNReq.query = queryStringBuilder.toString()
                        qNReq.subscribe = false
                        requests.add(qNReq)
                    }

                    if (ds.has("dataSourceId")) {
                        // Each settings entry that yields requests is sent. Entries whose data
                        // source lacks dataSourceId are skipped.
                        if (requests.isNotEmpty()) {
                            // Credentials and type come from the data source record, so getString
                            // or getInt throws if any of these keys is missing there.
                            val nReq = NiagaraDataSourceRequest()
                            nReq.path = "/idp/api"
                            nReq.username = ds.getString("username")
                            nReq.password = ds.getString("password")
                            nReq.destination = ds.getString("destination")
                            nReq.dataSourceTypeId = ds.getInt("dataSourceTypeId")
                            nReq.authenticationType = ds.getString("authenticationType")
                            nReq.requests = requests
                            nReqs.add(nReq)
                        }
                    }
                }

                // One proxy call per data source.
                for (c in 0 until nReqs.size) {
                    // Each entry becomes a destination object that carries the caller's userId as
                    // id, together with its requests.
                    val item = nReqs[c]

                    val destination = JSONObject()
                    destination.put("path", item.path)
                    destination.put("username", item.username)
                    destination.put("password", item.password)
                    destination.put("destination", item.destination)
                    destination.put("dataSourceTypeId", item.dataSourceTypeId)
                    destination.put("authenticationType", item.authenticationType)
                    destination.put("id", userId)

                    val requests = JSONArray()
                    for (c in 0 until item.requests.size) {
                        val req = item.requests[c]
                        val requestJson = JSONObject()
                        requestJson.put("message", req.message)
                        requestJson.put("node", req.node)
                        requestJson.put("query", req.query)
                        requestJson.put("subscribe", req.subscribe)

                        requests.put(requestJson)
                    }
                    // requests is added before the toString below, so the text payload carries the
                    // same requests, credentials and id as the destination object.
                    destination.put("requests", requests)

                    val payload = JSONObject()
                    payload.put("destination", destination)
                    payload.put("payload", destination.toString())

                    val gUrl = HostNameProvider.hostNameConnector + "/connector/proxy"
                    val gBody: String = payload.toString()

                    val httpResponse: HttpResponse =
                        client.request(gUrl) {
                            method = HttpMethod.Post
                            header("authorization", accessToken)
                            setBody(gBody)
                            contentType(ContentType.Application.Json)
                        }

                    val getAlarmsResponse: String = httpResponse.bodyAsText()
                    // Each reply is parsed before the next call is sent. A non-JSON reply throws
                    // and stops the remaining data sources.
                    val getAlarmsObj = JSONObject(getAlarmsResponse)

                    // An error reply sets FAILED, but any reply that also has responses resets
                    // getState to NONE and errorMessage to "" below. Example: with two calls, an
                    // error on the first and a good reply on the second end as NONE with no
                    // message.
                    if (getAlarmsObj.has("error")) {
                        _getState.value = GetDataState.FAILED
                        _errorMessage.value = getAlarmsObj.getString("message")
                    }

                    if (getAlarmsObj.has("responses")) {
                        val gnsResponses = getAlarmsObj.getJSONArray("responses")
                        if (gnsResponses.length() > 0) {
                            for (f in 0 until gnsResponses.length()) {
                                val gnsResObj = gnsResponses.getJSONObject(f)

                                if (gnsResObj.has("rows")) {
                                    val alarmItems = gnsResObj.getJSONArray("rows")

                                    // Alarms from this response get the config destination, or ""
                                    // when it is absent. acknowledgeAlarm later finds the data
                                    // source by this value.
                                    var destinationSite = ""
                                    if (gnsResObj.has("config")) {
                                        val config = gnsResObj.getJSONObject("config")
                                        if (config.has("destination")) {
                                            destinationSite = config.getString("destination")
                                        }
                                    }
                                    // Each row needs uuid, source, sourceName, alarmClass,
                                    // sourceState, priority, ackState, timestamp, message, user
                                    // and alarmTransition. One missing key throws, which keeps the
                                    // alarms already added and ends the call FAILED.
                                    for (i in 0 until alarmItems.length()) {
                                        val item = alarmItems.getJSONObject(i)

                                        val alarm = Alarm()
                                        alarm.uuid = item.getString("uuid")
                                        alarm.source = item.getString("source")
                                        alarm.sourceName = item.getString("sourceName")
                                        alarm.alarmClassName = item.getString("alarmClass")
                                        alarm.sourceState = item.getString("sourceState")
                                        alarm.priority = item.getInt("priority")
                                        alarm.state = item.getString("ackState")
                                        alarm.timeStamp =
                                            Utils.convertTimeStamp(item.getString("timestamp"))
                                        alarm.message = item.getString("message")
                                        alarm.destination = destinationSite
                                        alarm.user = item.getString("user")
                                        alarm.alarmTransition = item.getString("alarmTransition")

                                        // Optional times are null when absent, while instructions
                                        // and notes fall back to "" instead.
                                        alarm.normalTime = if (item.has("normalTime")) {
                                            Utils.convertTimeStamp(item.getString("normalTime"))
                                        } else null

                                        alarm.ackTime = if (item.has("ackTime")) {
                                            Utils.convertTimeStamp(item.getString("ackTime"))
                                        } else null

                                        alarm.lastUpdated = if (item.has("lastUpdated")) {
                                            Utils.convertTimeStamp(item.getString("lastUpdated"))
                                        } else null

                                        alarm.instructions =
                                            if (item.has("instructions")) item.getString(
                                                "instructions"
                                            ) else ""
                                        alarm.notes = if (item.has("notes")) item.getString(
                                            "notes"
                                        ) else ""

                                        // Appended in reply order, which the query sorted newest
                                        // first.
                                        alarms.add(alarm)
                                    }
                                }

                                // For a SubscribeAlarm response the response key must exist. Only
                                // true records a Subscription, and that also needs destination and
                                // node in the same response object.
                                if (gnsResObj.has("message")) {
                                    val message = gnsResObj.getString("message")
                                    if (message == "SubscribeAlarm") {
                                        val subReply = gnsResObj.getBoolean("response")
                                        if (subReply == true) {
                                            // add to server api subscriptions
                                            currentSubscriptions.add(
                                                Subscription(
                                                    gnsResObj.getString("destination"),
                                                    gnsResObj.getString("node"),
                                                ),
                                            )
                                            Log.d("added N4 sub to server", gnsResObj.getString("node"))
                                        }
                                    }
                                }
                            }
                        }
                        // Reached for any reply with a responses key, even an empty one, so it
                        // clears an error set just above by the same reply.
                        _errorMessage.value = ""
                        _getState.value = GetDataState.NONE
                        flatResponseReceived = true
                    }
                    Log.d("gotAlarms", getAlarmsObj.toString())
                }
            } catch (e: Exception) {
                // An exception also skips the data sources not yet sent. Alarms and subscriptions
                // already added stay in their lists.
                System.out.print(e.toString())
                Log.d("getAlarms", e.toString())
                _errorMessage.value = e.toString()
                _getState.value = GetDataState.FAILED
            }
        }
    }

    /**
     * Registers with the connector one SubscribeAlarm entry per enabled class whose data source
     * has dataSourceName, each tagged with its destination and data source name. Runs on
     * Dispatchers.IO and only logs the outcome; getState and errorMessage are not touched.
     */
    fun addServerSubscription(
        accessToken: String,
        generalSettings: JSONObject,
        dataSources: JSONArray,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val subs = JSONArray()

                // Without an alarms key subs stays empty, and an empty JSON array is still posted.
                if (generalSettings.has("alarms")) {
                    val getAlarmsSettings = generalSettings.getJSONArray("alarms")
                    for (i in 0 until getAlarmsSettings.length()) {
                        val settings = getAlarmsSettings.getJSONObject(i)
                        val dataSourceName = settings.getString("dataSource")
                        val alarmClasses = settings.getJSONArray("alarmClasses")
                        for (p in 0 until alarmClasses.length()) {
                            val item = alarmClasses.getJSONObject(p)
                            val name = item.getString("name")
                            val slotPath = item.getString("slotPath")
                            val enabled = item.getBoolean("enabled")
                            // The same lookup runs for every class of the entry, and its result
                            // depends only on dataSourceName.
                            val ds = Utils.getDataSourceDetailsByName(dataSources, dataSourceName)

                            if (enabled == true) {
                                // Here the data source must have dataSourceName, whereas getAlarms
                                // checks for dataSourceId.
                                if (ds.has("dataSourceName")) {
                                    val niagaraSubscription = JSONObject()
                                    niagaraSubscription.put("message", "SubscribeAlarm")
                                    niagaraSubscription.put("node", "station:|" + slotPath)
                                    niagaraSubscription.put("subscribe", true)
                                    niagaraSubscription.put("destination", ds.getString("destination"))
                                    niagaraSubscription.put("dataSourceTypeId", 1)
                                    niagaraSubscription.put("name", ds.getString("dataSourceName"))

                                    subs.put(niagaraSubscription)
                                }
                            }
                        }
                    }
                }

                // The body is the bare array of subscriptions, not wrapped in a destination block
                // as the proxy calls are.
                val addSubscriptionUrl = HostNameProvider.hostNameConnector + "/connector/addSubscription"
                val addSubscriptionBody: String = subs.toString()

                val httpResponse: HttpResponse =
                    client.request(addSubscriptionUrl) {
                        method = HttpMethod.Post
                        header("authorization", accessToken)
                        setBody(addSubscriptionBody)
                        contentType(ContentType.Application.Json)
                    }

                // The reply is only logged. A non-JSON reply throws into the catch, which also
                // only logs.
                val response: String = httpResponse.bodyAsText()
                val obj = JSONObject(response)
                Log.d("addServerSubscription", obj.toString())
            } catch (e: Exception) {
                System.out.print(e.toString())

                Log.d("addServerSubscription", e.toString())
            }
        }
    }

    /**
     * Cancels every subscription in currentSubscriptions. One proxy call sends them as Unsubscribe
     * requests, then a second call posts the same array to the connector's removeSubscription.
     * Runs on Dispatchers.IO and only logs results.
     */
    fun removeServerSubscriptions(
        accessToken: String,
        dataSources: JSONArray,
        userId: String,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val nReqs = JSONArray()

                var ds: JSONObject = JSONObject()
                // ds is overwritten on each pass, so the last subscription's data source supplies
                // the credentials below, and all requests travel in one call with them; each
                // request still names its own destination. With no subscriptions ds stays empty,
                // getString below throws, and the catch only logs, so neither call is made.
                for (i in 0 until currentSubscriptions.size) {
                    val subscription = currentSubscriptions[i]

                    val niagaraUnsubscription = JSONObject()
                    // Found by the destination that getAlarms stored with the subscription.
                    ds = Utils.getDataSourceDetailsByDestination(dataSources, subscription.destination)
                    niagaraUnsubscription.put("message", "Unsubscribe")
                    niagaraUnsubscription.put("node", subscription.node)
                    niagaraUnsubscription.put("destination", subscription.destination)

                    nReqs.put(niagaraUnsubscription)
                }
                // What is sent below is no longer recorded, so a later removal doesn't repeat it.
                currentSubscriptions.clear()

                val destination = JSONObject()

                destination.put("path", "/idp/api")
                destination.put("username", ds.getString("username"))
                destination.put("password", ds.getString("password"))
                destination.put("destination", ds.getString("destination"))
                destination.put("dataSourceTypeId", ds.getInt("dataSourceTypeId"))
                destination.put("authenticationType", ds.getString("authenticationType"))
                destination.put("id", userId)

                val payload = JSONObject()
                payload.put("destination", destination)
                val payloadValue = JSONObject()
                payloadValue.put("requests", nReqs)
                payloadValue.put("id", userId)
                payloadValue.put("destination", ds.getString("destination"))
                // Unlike getAlarms, the text payload is a separate object holding requests, userId
                // and the chosen destination, not a copy of the destination block.
                payload.put("payload", payloadValue.toString())

                val gUrl = HostNameProvider.hostNameConnector + "/connector/proxy"
                val gBody: String = payload.toString()

                val httpResponse: HttpResponse =
                    client.request(gUrl) {
                        method = HttpMethod.Post
                        header("authorization", accessToken)
                        setBody(gBody)
                        contentType(ContentType.Application.Json)
                    }

                val unsubscribeResponse: String = httpResponse.bodyAsText()
                val unsubscribeObj: JSONObject = JSONObject(unsubscribeResponse)

                Log.d("removeN4Subscriptions", unsubscribeObj.toString())

                // Sent only after the proxy reply has been parsed; if the first call throws, this
                // one is skipped.
                val removeSubscriptionUrl = HostNameProvider.hostNameConnector + "/connector/removeSubscription"
                val removeSubscriptionBody: String = nReqs.toString()

                val removeHttpResponse: HttpResponse =
                    client.request(removeSubscriptionUrl) {
                        method = HttpMethod.Post
                        header("authorization", accessToken)
                        setBody(removeSubscriptionBody)
                        contentType(ContentType.Application.Json)
                    }

                val removeResponse: String = removeHttpResponse.bodyAsText()
                val removeObj = JSONObject(removeResponse)
                Log.d("removeServerSubscriptions", removeObj.toString())
            } catch (e: Exception) {
                System.out.print(e.toString())
                Log.d("removeServerSubscription", "$userId $e")
            }
        }
    }

    /**
     * Sets the ack state of one alarm on its station. The data source is found by the alarm's
     * destination, and a single Update request names the alarm by uuid with parameter
     * ackState.value set to value. getState goes to UPDATING at once and later to NONE or FAILED.
     */
    fun acknowledgeAlarm(
        accessToken: String,
        alarmIn: Alarm,
        dataSources: JSONArray?,
        userId: String,
        value: Int,
    ) {
        // Set on the caller's thread before launching, so the UI sees UPDATING before the request
        // starts.
        updateGetState(GetDataState.UPDATING)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("acknowledgeAlarm UUID:", "${alarmIn.uuid} ${alarmIn.source}")

                val destination = JSONObject()
                destination.put("path", "/idp/api")
                var ds = JSONObject()

                // When dataSources is null, ds stays empty. The first getString then throws into
                // the catch, which shows the failure.
                if (dataSources != null) {
                    ds = Utils.getDataSourceDetailsByDestination(dataSources, alarmIn.destination)
                }

                // Any of these keys missing from the found data source also throws into the catch.
                destination.put("username", ds.getString("username"))
                destination.put("password", ds.getString("password"))
                destination.put("destination", ds.getString("destination"))
                destination.put("dataSourceTypeId", ds.getInt("dataSourceTypeId"))
                destination.put("authenticationType", ds.getString("authenticationType"))
                destination.put("id", userId)

                val payload = JSONObject()
                payload.put("destination", destination)
                val nReqs = JSONArray()
                val request = JSONObject()
                request.put("action", "alarm")
                request.put("message", "Update")
                request.put("node", alarmIn.uuid)
                val params = JSONObject()
                val ackState = JSONObject()
                ackState.put("value", value)
                params.put("ackState", ackState)
                request.put("parameter", params)
                nReqs.put(request)
                val requests = JSONObject()
                requests.put("requests", nReqs)
                requests.put("id", userId)
                requests.put("destination", ds.getString("destination"))

                // The access token travels both in the authorization header and inside the payload
                // text.
                requests.put("token", accessToken)

                // As in the other proxy calls, payload is the request object as a string.
                payload.put("payload", requests.toString())

                val gUrl = HostNameProvider.hostNameConnector + "/connector/proxy"
                val gBody: String = payload.toString()

                val httpResponse: HttpResponse =
                    client.request(gUrl) {
                        method = HttpMethod.Post
                        header("authorization", accessToken)
                        setBody(gBody)
                        contentType(ContentType.Application.Json)
                    }

                val response: String = httpResponse.bodyAsText()
                val obj: JSONObject = JSONObject(response)

                Log.d("acknowledgeAlarm", obj.toString())

                // getState returns to NONE only for an empty responses array, or when the first
                // response has ackTime. An error reply ends as FAILED with its message.
                if (obj.has("error")) {
                    updateGetState(GetDataState.FAILED)
                    _errorMessage.value = obj.getString("message")
                }
                if (obj.has("responses")) {
                    val responses = obj.getJSONArray("responses")
                    if (responses.length() == 0) {
                        updateGetState(GetDataState.NONE)
                    }

                    if (responses.length() > 0) {
                        val responseObj = responses.getJSONObject(0)
                        if (responseObj.has("ackTime")) {
                            // acknowledged: keep the updating state for a while before resetting it
                            delay(5000)
                            updateGetState(GetDataState.NONE)
                        }
                    }
                }
            } catch (e: Exception) {
                System.out.print(e.toString())
                Log.d("acknowledgeAlarm", e.toString())
                _errorMessage.value = e.toString()
                updateGetState(GetDataState.FAILED)
            }
        }
    }

    /**
     * Merges a pushed JSON message of alarm rows into alarms. The message needs destination,
     * dataSourceName and a responses array. A row whose uuid matches an existing alarm updates it
     * in place, or removes it once it is cleared, normal and needs no ack; any other row becomes a
     * new alarm at the top with a notification.
     */
    fun updateAlarms(message: String) {
        println(message)
        // UPDATING is set before launch. The coroutine ends with NONE after a short delay, or with
        // FAILED on any exception.
        updateGetState(GetDataState.UPDATING)
        viewModelScope.launch {
            try {
                // A message without responses changes nothing and still ends as NONE.
                val obj = JSONObject(message)
                if (obj.has("responses")) {
                    val responses = obj.getJSONArray("responses")
                    if (responses.length() == 0) {
                        updateGetState(GetDataState.NONE)
                    }
                    // Required whenever responses is present. If either key is missing, getString
                    // throws and the catch ends the update as FAILED.
                    val destination = obj.getString("destination")
                    val destinationName = obj.getString("dataSourceName")
                    if (responses.length() > 0) {
                        for (f in 0 until responses.length()) {
                            val responseObj = responses.getJSONObject(f)
                            var found = false

                            // The iterator's remove lets a matched alarm be dropped during the
                            // scan. Example: a row for an existing uuid with ackState Cleared,
                            // sourceState Normal and ackRequired false updates that alarm and then
                            // removes it.
                            val iterator = alarms.iterator()
                            while (iterator.hasNext()) {
                                val alarm = iterator.next()
                                // Only these row fields are refreshed; destination,
                                // destinationName, user and the time fields set by getAlarms keep
                                // their values.
                                if (alarm.uuid == responseObj.getString("uuid")) {
                                    alarm.source = responseObj.getString("source")
                                    alarm.sourceName = responseObj.getString("sourceName")
                                    alarm.alarmClassName = responseObj.getString("alarmClass")
                                    alarm.sourceState = responseObj.getString("sourceState")
                                    alarm.priority = responseObj.getInt("priority")
                                    alarm.state = responseObj.getString("ackState")
                                    alarm.timeStamp =
                                        Utils.convertTimeStamp(responseObj.getString("timestamp"))
                                    alarm.message = responseObj.getString("message")
                                    // ackRequired must be present in each pushed row, or
                                    // getBoolean throws.
                                    alarm.isAckRequired = responseObj.getBoolean("ackRequired")
                                    found = true
                                    if (alarm.state == "Cleared" && alarm.sourceState == "Normal" && !alarm.isAckRequired) {
                                        iterator.remove()
                                        Log.d("Alarm Removed", "removed alarm ${responseObj.getString("uuid")} ${alarm.source}")
                                    }
                                    Log.d("Alarm update", "updated alarm ${alarm.uuid} ${alarm.source}")
                                }
                            }

                            // An unknown uuid builds a new Alarm carrying the message's
                            // destination and dataSourceName.
                            if (!found) {
                                val alarm = Alarm()
                                alarm.uuid = responseObj.getString("uuid")
                                alarm.source = responseObj.getString("source")
                                alarm.sourceName = responseObj.getString("sourceName")
                                alarm.alarmClassName = responseObj.getString("alarmClass")
                                alarm.sourceState = responseObj.getString("sourceState")
                                alarm.priority = responseObj.getInt("priority")
                                alarm.state = responseObj.getString("ackState")
                                alarm.timeStamp =
                                    Utils.convertTimeStamp(responseObj.getString("timestamp"))
                                alarm.message = responseObj.getString("message")
                                alarm.destination = destination
                                alarm.destinationName = destinationName
                                alarm.isAckRequired = responseObj.getBoolean("ackRequired")

                                Log.d("Alarm not found", "the alarm ${alarm.uuid} ${alarm.state}")

                                // A new alarm goes to index 0 to keep the list newest first, and
                                // raises a notification. A new row that is already Cleared is
                                // neither added nor notified.
                                if (alarm.state != "Cleared") {
                                    alarms.add(0, alarm)
                                    showNotification(alarm)
                                    Log.d("Alarm added", "added alarm ${alarm.uuid} ${alarm.source}")
                                }

                                if (alarm.state == "Cleared" && alarm.sourceState == "Normal" && !alarm.isAckRequired) {
                                    for (c in 0 until alarms.size) {
                                        val aItem = alarms[c]
                                        if (aItem.uuid == alarm.uuid) {
                                            alarms.remove(aItem)
                                        }
                                    }
                                    Log.d("Alarm Removed", "removed alarm ${responseObj.getString("uuid")} ${alarm.source}")
                                }
                            }
                        }
                    }
                }
                delay(10)
                updateGetState(GetDataState.NONE)
            } catch (e: Exception) {
                System.out.print(e.toString())
                Log.d("updateAlarms", e.toString())
                updateGetState(GetDataState.FAILED)
            }
        }
    }

    /**
     * Emits from viewModelScope on the main dispatcher. With no collector the alarm is dropped,
     * since the flow keeps no replay.
     */
    fun showNotification(alarm: Alarm) {
        viewModelScope.launch {
            Log.d("notiferrr", "sending notifcaiton")
            _notificationEvent.emit(alarm)
        }
    }
}
