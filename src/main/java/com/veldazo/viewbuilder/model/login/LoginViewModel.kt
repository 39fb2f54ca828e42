/*
 * Drives the login screen: it holds the entry fields, step and message state the UI observes, and
 * posts JSON requests to HostNameProvider.hostNameWeb through one shared Ktor client. Each network
 * method launches on viewModelScope with Dispatchers.IO, reads the reply as a JSONObject and moves
 * _getState through GetLoginProgressState steps such as EMAIL, PASSWORD, VERIFYEMAIL, VERIFYPHONE,
 * ENTERTEMPPASSWORD and ENTERNEWPASSWORD, so the step shown follows the server's reply keys.
 * Requests read the current username, password, token and code boxes when they run, so the UI must
 * update those before calling. A reply to grantVerfication that carries an id fills the session,
 * the limits and the general settings, which setAlarmClassIsEnabled later edits.
 */
package com.veldazo.viewbuilder.model.login

import android.util.Log
import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.dataSources.SaveState
import com.veldazo.viewbuilder.ui.HostNameProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    /**
     * One client serves every request built in this class; each call wraps an HttpStatement around
     * it, and onCleared closes it.
     */
    val client = HttpClient(CIO)

    // The client is released with the view model.
    override fun onCleared() {
        client.close()
    }

    /**
     * userId, user and roles start empty and are only written by grantVerfication when its reply
     * carries an id.
     */
    var userId by mutableStateOf("")
        private set

    var user by mutableStateOf("")
        private set

    var roles by mutableStateOf("")
        private set

    /**
     * This and the other limits below stay 0 until grantVerfication copies the matching integer
     * keys from a login reply; no other method here changes them.
     */
    var airThingsLimit by mutableIntStateOf(0)
        private set

    var ftpLimit by mutableIntStateOf(0)
        private set

    var httpResolverLimit by mutableIntStateOf(0)
        private set

    var niagaraN4AxLimit by mutableIntStateOf(0)
        private set

    var mySqlLimit by mutableIntStateOf(0)
        private set

    var msSqlLimit by mutableIntStateOf(0)
        private set

    var ssh2SftpLimit by mutableIntStateOf(0)
        private set

    var loraWanLimit by mutableIntStateOf(0)
        private set

    var loraWanGatewayLimit by mutableIntStateOf(0)
        private set

    var loraWanDeviceLimit by mutableIntStateOf(0)
        private set

    var loraWanRetainDataLimit by mutableIntStateOf(0)
        private set

    var mqttRetainDataLimit by mutableIntStateOf(0)
        private set

    var adminUserLimit by mutableIntStateOf(0)
        private set

    var operatorUserLimit by mutableIntStateOf(0)
        private set

    var engineerUserLimit by mutableIntStateOf(0)
        private set

    var standardUserLimit by mutableIntStateOf(0)
        private set

    var mqttLimit by mutableIntStateOf(0)
        private set

    var skySparkLimit by mutableIntStateOf(0)
        private set

    /**
     * Starts as an empty object; grantVerfication replaces it with an object parsed from the
     * reply's generalSettings string, and setAlarmClassIsEnabled edits that object in place
     * without reassigning it.
     */
    var generalSettings by mutableStateOf(
        JSONObject()
    )
        private set

    private var translations = JSONArray()

    /**
     * True while a request that shows progress is running; grantVerfication does not touch it, so
     * a login on its own is not reflected here.
     */
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()
    fun updateLoading(_val: Boolean) {
        _loading.value = _val
    }

    /**
     * Current login step, starting at EMAIL; the network methods below advance it from reply keys,
     * and toggleEmailForm returns it to EMAIL.
     */
    private val _getState = MutableStateFlow(GetLoginProgressState.EMAIL)
    val getState = _getState.asStateFlow()
    fun updateGetState(_val: GetLoginProgressState) {
        _getState.value = _val
    }

    private val _countryDialogOpen = MutableStateFlow(false)
    val countryDialogOpen = _countryDialogOpen.asStateFlow()
    fun updateOpenCountryDialog(_val: Boolean) {
        _countryDialogOpen.value = _val
    }

    /**
     * Holds failures caught by the request methods, either the text Connection Timeout or the
     * exception's toString, while problems the server reports in its reply go to loginMessage
     * instead.
     */
    var errorMessage by mutableStateOf("")
        private set

    var successMessage by mutableStateOf("")
        private set

    fun updateSuccessMessage(_val: String) {
        successMessage = _val
    }

    /**
     * True from construction until checkAuthAndGetTranslations gets a reply with an id or any
     * request fails; every catch block in this class clears it.
     */
    var appLoading by mutableStateOf(true)
        private set

    var loginMessage by mutableStateOf("")
        private set

    /**
     * Only doResetPassword writes this, after the server accepts a new password;
     * clearLoginAndEntries does not reset it.
     */
    var resetPasswordMessage by mutableStateOf("")
        private set

    var requiresVerification by mutableStateOf(false)
        private set

    var verificationCred by mutableStateOf("@")
        private set

    /**
     * Unlike the private flows, this and _saveMessage are internal, so other code in the module
     * can write them directly as well as through updateSavingState.
     */
    internal val _savingRecordState = MutableStateFlow(SaveState.NONE)
    val savingRecordState = _savingRecordState.asStateFlow()
    fun updateSavingState(_val: SaveState) {
        _savingRecordState.value = _val
    }

    internal val _saveMessage = MutableStateFlow<String?>(null)
    val saveMessage = _saveMessage.asStateFlow()

    /**
     * Stored through updateVerificationCode; the code that checkVerification sends is built from
     * box1 to box6, not from this value.
     */
    var verificationCode by mutableIntStateOf(0)
        private set

    var retainMqttData by mutableIntStateOf(0)
        private set

    var profile by mutableIntStateOf(0)
        private set

    var languageId by mutableIntStateOf(0)
        private set

    var secondaryAuthType by mutableStateOf("")
        private set

    /**
     * Defaults to the United Kingdom entry; checkEmailRegistration replaces it only when the
     * reply's country matches a known country code.
     */
    private val _countryCodeSelected = MutableStateFlow<CountryCode>(
        CountryCode(
            "gb",
            "+44",
            "United Kingdom"
        )
    )
    val countryCodeSelected = _countryCodeSelected.asStateFlow()
    fun updateCountryCode(_val: CountryCode) {
        _countryCodeSelected.value = _val
    }

    /**
     * Marks the field dirty on every call, even when the value is unchanged; direct writes to
     * _username, such as the clear in checkEmailRegistration, leave the flag as it was.
     */
    fun updateUsername(_val: String) {
        _username.value = _val
        _isUsernameDirty.value = true
    }

    // Set once the username has been edited
    private val _isUsernameDirty = MutableStateFlow(false)
    val isUsernameDirty = _isUsernameDirty.asStateFlow()

    private val _username = MutableStateFlow("")
    val username = _username.asStateFlow()

    // Set once the password has been edited
    private val _isPasswordDirty = MutableStateFlow(false)
    val isPasswordDirty = _isPasswordDirty.asStateFlow()

    private val _password = MutableStateFlow("")
    val password = _password.asStateFlow()
    fun updatePassword(_val: String) {
        _password.value = _val
        _isPasswordDirty.value = true
    }

    /**
     * Set only through updateNewPassword; doResetPassword takes its password as an argument, and
     * loginAction passes the value of _password there.
     */
    private val _newPassword = MutableStateFlow("")
    val newPassword = _newPassword.asStateFlow()
    fun updateNewPassword(_val: String) {
        _newPassword.value = _val
    }

    /**
     * Holds the reset token the user types; checkResetToken and doResetPassword both send it as
     * the id field.
     */
    private val _tempPassword = MutableStateFlow("")
    val tempPassword = _tempPassword.asStateFlow()
    fun updateTempPassword(_val: String) {
        _tempPassword.value = _val
    }

    private val _telephone = MutableStateFlow("")
    val telephone = _telephone.asStateFlow()
    fun updateTelephone(_val: String) {
        _telephone.value = _val
    }

    /**
     * Set true by grantVerfication as soon as a reply carries an id, before the profile fields are
     * read, or set from outside through updateLoggedInStatus.
     */
    var isLoggedIn by mutableStateOf(false)
        private set

    fun updateVerificationCode(_val: Int) {
        verificationCode = _val
    }

    /**
     * box1 to box6 each hold one part of the verification code; checkVerification joins them in
     * order and clearLoginAndEntries empties all six.
     */
    var box1 by mutableStateOf("")
        private set
    fun updateBox1(_val: String) {
        box1 = _val
    }

    var box2 by mutableStateOf("")
        private set
    fun updateBox2(_val: String) {
        box2 = _val
    }

    var box3 by mutableStateOf("")
        private set
    fun updateBox3(_val: String) {
        box3 = _val
    }

    var box4 by mutableStateOf("")
        private set
    fun updateBox4(_val: String) {
        box4 = _val
    }

    var box5 by mutableStateOf("")
        private set
    fun updateBox5(_val: String) {
        box5 = _val
    }

    var box6 by mutableStateOf("")
        private set
    fun updateBox6(_val: String) {
        box6 = _val
    }

    /**
     * Set from checkEmailRegistration's reply: true when accountHolderVerificationNotRequired is
     * present, the reply's isAccountHolder value after a successful email verification, and false
     * after a new registration link; checkVerification sends it back to the server.
     */
    var isAccountHolder by mutableStateOf(false)
        private set

    /**
     * Read from the email-verification reply; checkVerification sends it back and moves to the
     * PHONE step only when it is true.
     */
    var phoneVerificationRequired by mutableStateOf(false)
        private set

    fun updateRequiresVerification(_val: Boolean) {
        requiresVerification = _val
    }

    var isDataValid by mutableStateOf(false)
        private set

    fun updateErrorMessage(_val: String) {
        errorMessage = _val
    }

    fun updateLoginMessage(_val: String) {
        loginMessage = _val
    }

    fun updateLoggedInStatus(_val: Boolean) {
        isLoggedIn = _val
    }

    /**
     * Resets the two messages and the six code boxes only; username, password, token, telephone,
     * successMessage and the current step are kept, so the user stays on the same step with empty
     * boxes.
     */
    fun clearLoginAndEntries() {
        loginMessage = ""
        errorMessage = ""
        box1 = ""
        box2 = ""
        box3 = ""
        box4 = ""
        box5 = ""
        box6 = ""
    }

    /**
     * Uses Android's EMAIL_ADDRESS pattern with matches, so the whole string must fit the pattern,
     * not just a part of it.
     */
    private fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    // check the authenitcation state with an HTTP call
    fun checkAuthAndGetTranslations() {
        // Runs on viewModelScope, so the request is cancelled if the view model is cleared before
        // the reply arrives; the body holds only act set to checkAuth.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val bodyJson = JSONObject()
                bodyJson.put("act", "checkAuth")
                val resp: HttpResponse =
                    HttpStatement(HttpRequestBuilder().apply {
                        method = HttpMethod.Post
                        url(HostNameProvider.hostNameWeb + "/api/checkAuth")
                        setBody(bodyJson.toString())
                        contentType(ContentType.Application.Json)
                    }, client).execute()
                val jsonResp = JSONObject(resp.bodyAsText())
                Log.d("checkAuth", jsonResp.toString())
                // appLoading is cleared here when the response carries an "id". An empty one means
                // no session; a session id can't be restored here (the reply holds no profile), so
                // the login steps follow too. Any other reply leaves appLoading unchanged, and only
                // the catch blocks below clear it otherwise.
                if (jsonResp.has("id")) {
                    appLoading = false
                    errorMessage = ""
                }
            } catch (ce: ConnectTimeoutException) {
                Log.d("doLogin", ce.toString())
                errorMessage = "Connection Timeout"
                appLoading = false
            } catch (e: Exception) {
                Log.d("doLogin", e.toString())
                errorMessage = e.toString()
                appLoading = false
            }
        }
    }

    /**
     * Input with an at sign must be a full email address, otherwise any non-blank name passes: bob
     * gives true, bob@ gives false, and three spaces give false.
     */
    fun checkUsername(username: String): Boolean {
        return if (username.contains("@")) {
            isEmailValid(username)
        } else {
            // check if blank
            username.isNotBlank()
        }
    }

    /**
     * Requires at least six characters, whatever they are: abcde fails and abcdef passes.
     */
    fun checkPassword(password: String): Boolean {
        return password.length > 5
    }

    /**
     * Looser than checkUsername: any non-empty username containing an at sign passes, so a@ counts
     * here even though checkUsername rejects it.
     */
    fun emailEnabled(): Boolean {
        return _username.value.isNotEmpty() && _username.value.contains("@");
    }

    // enter email grant verification
    fun checkEmailRegistration() {
        // Sends the typed username as email together with the web server host, clearing all three
        // messages first so text from an earlier reply does not survive the new one.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updateLoading(true)
                errorMessage = ""
                loginMessage = ""
                successMessage = ""
                val bodyJson = JSONObject()
                bodyJson.put("email", _username.value)
                bodyJson.put("url", HostNameProvider.hostWebServer)
                val resp: HttpResponse =
                    HttpStatement(HttpRequestBuilder().apply {
                        method = HttpMethod.Post
                        url(HostNameProvider.hostNameWeb + "/api/checkEmailRegistration")
                        setBody(bodyJson.toString())
                        contentType(ContentType.Application.Json)
                    }, client).execute()
                Log.d("checkEmailRegistration", resp.bodyAsText())
                // Keys are checked in a fixed order and later ones win: error overwrites
                // expiredCode in loginMessage, and a non-empty telephone number overrides any step
                // set above. For a reply with emailVerification success and a telephone number of
                // 123 the step ends at VERIFYPHONE, not VERIFYEMAIL.
                val json = JSONObject(resp.bodyAsText())
                if (json.has("expiredCode")) {
                    loginMessage = json.getString("expiredCode")
                }
                if (json.has("error")) {
                    loginMessage = json.getString("error")
                }
                // Sends the user straight to the password step and also clears any message set by
                // the expiredCode or error keys above.
                if (json.has("accountHolderVerificationNotRequired")) {
                    loginMessage = ""
                    isAccountHolder = true
                    updateGetState(GetLoginProgressState.PASSWORD)
                }
                // Only the exact string success counts; any other value leaves the step unchanged,
                // and the two flags are read only on this path.
                if (json.has("emailVerification") && json.getString("emailVerification") == "success") {
                    updateGetState(GetLoginProgressState.VERIFYEMAIL)
                    updateLoginMessage("")
                    if (json.has("isAccountHolder")) {
                        isAccountHolder = json.getBoolean("isAccountHolder")
                    }
                    if (json.has("phoneVerificationRequired")) {
                        phoneVerificationRequired = json.getBoolean("phoneVerificationRequired")
                    }
                }
                // The message is built before _username is cleared, so it still names the address;
                // the clear bypasses updateUsername and leaves the dirty flag as it was.
                if (json.has("emailVerificationCode")) {
                    successMessage = "New registration link sent to ${_username.value}"
                    isAccountHolder = false
                    _username.value = ""
                }
                // A telephone object with an empty number changes nothing; a non-empty one moves
                // to VERIFYPHONE and fills the telephone field.
                if (json.has("telephone")) {
                    val tel = json.getJSONObject("telephone")
                    if (tel.getString("number").isNotEmpty()) {
                        updateGetState(GetLoginProgressState.VERIFYPHONE)
                        updateTelephone(tel.getString("number"))
                        // The reply's country is looked up in getListOfCountries by countryCode;
                        // with no match the previous selection, gb by default, stays.
                        if (json.has("country")) {
                            val all = getListOfCountries()
                            val cc = json.getString("country")
                            val matched = all.firstOrNull { it.countryCode == cc }
                            if (matched != null)
                                updateCountryCode(matched)
                        }
                    }
                }
                // Cleared here on the success path; each catch block clears it too, so loading
                // ends whichever way the request finishes.
                updateLoading(false)
            } catch (ex: ConnectTimeoutException) {
                Log.d("checkEmailRegistration", "Connection timeout checking email: $ex")
                errorMessage = "Connection Timeout"
                appLoading = false
                updateLoading(false)
            } catch (e: Exception) {
                Log.d("checkEmailRegistration", "Error checking email: $e")
                errorMessage = e.toString()
                appLoading = false
                updateLoading(false)
            }
        }
    }

    /**
     * Asks the server to start a reset for the typed username; success true moves to
     * ENTERTEMPPASSWORD, where the user types the token, while success false or an error keeps the
     * current step.
     */
    fun resetPasswordRequest() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updateLoading(true)
                errorMessage = ""
                loginMessage = ""
                val bodyJson = JSONObject()
                bodyJson.put("username", _username.value)
                val resp: HttpResponse =
                    HttpStatement(HttpRequestBuilder().apply {
                        method = HttpMethod.Post
                        url(HostNameProvider.hostNameWeb + "/api/resetPassword")
                        setBody(bodyJson.toString())
                        contentType(ContentType.Application.Json)
                    }, client).execute()
                val json = JSONObject(resp.bodyAsText())
                Log.d("resetPasswordRequest", json.toString())

                if (json.has("error")) {
                    loginMessage = json.getString("error")
                }
                if (json.has("success")) {
                    if (json.getBoolean("success")) {
                        updateLoginMessage("")
                        updateGetState(
                            GetLoginProgressState.ENTERTEMPPASSWORD
                        )
                    }
                }
                updateLoading(false)
            } catch (ce: ConnectTimeoutException) {
                Log.d("checkEmailAccount", ce.toString())
                errorMessage = "Connection Timeout"
                appLoading = false
                updateLoading(false)
            } catch (e: Exception) {
                Log.d("checkEmailAccount", e.toString())
                errorMessage = e.toString()
                appLoading = false
                updateLoading(false)
            }
        }
    }

    // check the password reset token
    fun checkResetToken() {
        // Validates the token held in _tempPassword; only ok true advances to ENTERNEWPASSWORD,
        // where loginAction then routes the password form to doResetPassword.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updateLoading(true)
                errorMessage = ""
                loginMessage = ""
                val bodyJson = JSONObject()
                bodyJson.put("id", _tempPassword.value)
                val resp: HttpResponse =
                    HttpStatement(HttpRequestBuilder().apply {
                        method = HttpMethod.Post
                        url(HostNameProvider.hostNameWeb + "/api/checkResetToken")
                        setBody(bodyJson.toString())
                        contentType(ContentType.Application.Json)
                    }, client).execute()
                val json = JSONObject(resp.bodyAsText())
                Log.d("checkResetToken", json.toString())

                if (json.has("error")) {
                    loginMessage = json.getString("error")
                }
                if (json.has("ok")) {
                    if (json.getBoolean("ok")) {
                        updateLoginMessage("")
                        updateGetState(
                            GetLoginProgressState.ENTERNEWPASSWORD
                        )
                    }
                }
                updateLoading(false)
            } catch (ce: ConnectTimeoutException) {
                Log.d("checkEmailAccount", ce.toString())
                errorMessage = "Connection Timeout"
                appLoading = false
                updateLoading(false)
            } catch (e: Exception) {
                Log.d("checkEmailAccount", e.toString())
                errorMessage = e.toString()
                appLoading = false
                updateLoading(false)
            }
        }
    }

    // enter email grant verification
    fun grantVerfication() {
        // Logs in with the current username and password and, on a reply with an id, copies the
        // whole session profile into state; it neither sets nor clears loading, so callers that
        // show progress manage that themselves.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                loginMessage = ""
                val bodyJson = JSONObject()
                bodyJson.put("username", _username.value)
                bodyJson.put("password", _password.value)
                val resp: HttpResponse =
                    HttpStatement(HttpRequestBuilder().apply {
                        method = HttpMethod.Post
                        url(HostNameProvider.hostNameWeb + "/api/grantverification")
                        setBody(bodyJson.toString())
                        contentType(ContentType.Application.Json)
                    }, client).execute()
                val json = JSONObject(resp.bodyAsText())
                Log.d("grantVerfication", json.toString())
                // A message key is shown in loginMessage even when the same reply also carries an
                // id.
                if (json.has("message")) {
                    loginMessage = json.getString("message")
                }
                if (json.has("id")) {
                    //found something!!
                    requiresVerification = false
                    // These two flags change before any profile key is read; if a later read
                    // throws, they keep their new values and the catch only sets errorMessage and
                    // appLoading.
                    isLoggedIn = true
                    updateTelephone(json.getString("telephone"))
                    roles = json.getString("roles")
                    userId = json.getString("id")
                    user = json.getString("user")
                    // generalSettings arrives as a JSON string inside the reply and is parsed
                    // again into its own object.
                    generalSettings = JSONObject(json.getString("generalSettings"))
                    airThingsLimit = json.getInt("airThingsLimit")
                    httpResolverLimit = json.getInt("httpResolverLimit")
                    ftpLimit = json.getInt("ftpLimit")
                    niagaraN4AxLimit = json.getInt("niagaraN4AxLimit")
                    msSqlLimit = json.getInt("msSqlLimit")
                    mySqlLimit = json.getInt("mySqlLimit")
                    ssh2SftpLimit = json.getInt("ssh2SftpLimit")
                    mqttLimit = json.getInt("mqttLimit")
                    skySparkLimit = json.getInt("skySparkLimit")
                    loraWanLimit = json.getInt("loraWanLimit")
                    loraWanGatewayLimit = json.getInt("loraWanGatewayLimit")
                    loraWanDeviceLimit = json.getInt("loraWanDeviceLimit")
                    loraWanRetainDataLimit = json.getInt("loraWanRetainDataLimit")
                    mqttRetainDataLimit = json.getInt("mqttRetainDataLimit")
                    adminUserLimit = json.getInt("adminUserLimit")
                    operatorUserLimit = json.getInt("operatorUserLimit")
                    engineerUserLimit = json.getInt("engineerUserLimit")
                    standardUserLimit = json.getInt("standardUserLimit")
                    retainMqttData = json.getInt("retainMqttData")
                    profile = json.getInt("profile")
                    languageId = json.getInt("languageId")
                    secondaryAuthType = json.getString("secondaryAuthType")
                }
            } catch (ce: ConnectTimeoutException) {
                Log.d("doLogin", ce.toString())
                errorMessage = "Connection Timeout"
                appLoading = false
            } catch (e: Exception) {
                Log.d("doLogin", e.toString())
                errorMessage = e.toString()
                appLoading = false
            }

        }
    }

    // check the entered verification code
    fun checkVerification(checkType: Int, telephone: String) {
        // Sends the joined code with the checkType and telephone arguments and the two flags from
        // the email step; telephone is sent as passed in, not read from _telephone.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updateLoading(true)
                errorMessage = ""
                loginMessage = ""

                val bodyJson = JSONObject()
                bodyJson.put("email", _username.value)
                // Boxes holding 1, 2, 3, 4, 5 and 6 give 123456; an empty box adds nothing, so a
                // shorter string is sent.
                bodyJson.put("verificationCode", box1 + box2 + box3 + box4 + box5 + box6)
                bodyJson.put("checkType", checkType)
                bodyJson.put("telephone", telephone)
                bodyJson.put("isAccountHolder", isAccountHolder)
                bodyJson.put("phoneVerificationRequired", phoneVerificationRequired)

                val resp: HttpResponse =
                    HttpStatement(HttpRequestBuilder().apply {
                        method = HttpMethod.Post
                        url(HostNameProvider.hostNameWeb + "/api/checkVerification")
                        setBody(bodyJson.toString())
                        contentType(ContentType.Application.Json)
                    }, client).execute()
                val json = JSONObject(resp.bodyAsText())
                Log.d("checkVerification", json.toString())
                if (json.has("expiredCode")) {
                    loginMessage = json.getString("expiredCode")
                }
                // A verified code moves to PHONE only when phone verification was required;
                // otherwise the step stays where it was.
                if (json.has("verified")) {
                    if (json.getBoolean("verified")) {
                        if (phoneVerificationRequired) {
                            updateGetState(GetLoginProgressState.PHONE)
                        }
                    }
                }
                // Checked after expiredCode, so an error replaces an expired-code message in
                // loginMessage.
                if (json.has("error")) {
                    loginMessage = json.getString("error")
                }
                updateLoading(false)
            } catch (ce: ConnectTimeoutException) {
                Log.d("checkVerification", ce.toString())
                errorMessage = "Connection Timeout"
                appLoading = false
                updateLoading(false)
            } catch (e: Exception) {
                Log.d("checkVerification", e.toString())
                errorMessage = e.toString()
                appLoading = false
                updateLoading(false)
            }
        }
    }

    // update password from token
    fun doResetPassword(newPassword: String) {
        // Sends the token and the new password; on ok true it shows the reset message, stores the
        // new password in _password and then logs in with it.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updateLoading(true)
                errorMessage = ""
                loginMessage = ""

                val bodyJson = JSONObject()
                bodyJson.put("id", _tempPassword.value)
                bodyJson.put("password", newPassword)
                val resp: HttpResponse =
                    HttpStatement(HttpRequestBuilder().apply {
                        method = HttpMethod.Post
                        url(HostNameProvider.hostNameWeb + "/api/newPasswordFromToken")
                        setBody(bodyJson.toString())
                        contentType(ContentType.Application.Json)
                    }, client).execute()
                val json = JSONObject(resp.bodyAsText())
                Log.d("doResetPassword", json.toString())
                if (json.has("error")) {
                    loginMessage = json.getString("error")
                }
                if (json.has("ok")) {
                    if (json.getBoolean("ok")) {
                        updateLoginMessage("")
                        resetPasswordMessage = "Password has been reset!"
                        _password.value = newPassword
                        // Keeps the reset message visible with loading still on for three seconds
                        // before logging in; the password is stored above first because
                        // grantVerfication reads it from _password.
                        delay(3000)
                        // grantVerfication launches its own coroutine and returns at once, so
                        // loading is cleared below before the login reply arrives.
                        grantVerfication()
                    }
                }
                updateLoading(false)
            } catch (ce: ConnectTimeoutException) {
                Log.d("doResetPassword", ce.toString())
                errorMessage = "Connection Timeout"
                appLoading = false
                updateLoading(false)
            } catch (e: Exception) {
                Log.d("doResetPassword", e.toString())
                errorMessage = e.toString()
                appLoading = false
                updateLoading(false)
            }
        }
    }

    private val _passwordVisible = MutableStateFlow(false)
    val passwordVisible = _passwordVisible.asStateFlow()
    /**
     * Flips the current value on each call, so two calls restore the starting state.
     */
    fun togglePasswordVisibility() {
        _passwordVisible.value = !_passwordVisible.value
    }

    // The mail button of the password form goes back to the email step.
    fun toggleEmailForm() {
        updateGetState(GetLoginProgressState.EMAIL)
    }

    // "Log in" on the password form: a new password after a reset, else the login itself.
    fun loginAction() {
        // On ENTERNEWPASSWORD the password field holds the new password, which goes to
        // doResetPassword; every other step, PASSWORD included, logs in through grantVerfication.
        if (_getState.value == GetLoginProgressState.ENTERNEWPASSWORD) doResetPassword(_password.value)
        else grantVerfication()
    }

    /**
     * True only when both the username rule and the six-character password rule pass: bob with
     * abcdef gives true, bob@ with abcdef gives false.
     */
    fun smoothLoginButtonAccessability(): Boolean {
        return checkUsername(_username.value) && checkPassword(_password.value)
    }

    // Sets the enabled flag of an alarm class of a data source in the general settings.
    fun setAlarmClassIsEnabled(eqpClassName: String, dataSourceName: String, value: Boolean) {
        // Returns early when the settings hold no alarms array; otherwise reads dataSource from
        // each entry and alarmClasses from each entry that matches.
        if (!generalSettings.has("alarms")) return
        val alarmsSettings = generalSettings.getJSONArray("alarms")
        for (i in 0 until alarmsSettings.length()) {
            val setting = alarmsSettings.getJSONObject(i)
            if (setting.getString("dataSource") != dataSourceName) continue
            val alarmClasses = setting.getJSONArray("alarmClasses")
            for (p in 0 until alarmClasses.length()) {
                val alarmClass = alarmClasses.getJSONObject(p)
                // Every class with this name in every entry for this data source is set, so
                // duplicates all change, and no match leaves the settings as they were; the
                // objects are edited in place and generalSettings itself is not reassigned.
                if (alarmClass.getString("name") == eqpClassName) alarmClass.put("enabled", value)
            }
        }
    }

    // The Alarms tab subscribes to the classes enabled in the saved settings; these log the change.
    fun startReceivingAlarms(eqpId: String?, eqpClassName: String, dataSource: DataSource, tel: String, appViewModel: AppViewModel) {
        // Writes the class name, the data source name and the equipment id to the log, using an
        // empty string when eqpId is null.
        Log.d("startReceivingAlarms", "$eqpClassName ${dataSource.name} ${eqpId ?: ""}")
    }

    /**
     * Mirrors startReceivingAlarms under its own log tag, with the same handling of a null eqpId.
     */
    fun stopReceivingAlarms(eqpId: String?, eqpClassName: String, dataSource: DataSource, tel: String, appViewModel: AppViewModel) {
        Log.d("stopReceivingAlarms", "$eqpClassName ${dataSource.name} ${eqpId ?: ""}")
    }

    fun updateUserProfile(
        accessToken: String,
        settings: JSONObject
    ) {
        // Hands the settings, this view model and the access token to updateUserProfileRequest on
        // the IO dispatcher and returns without waiting for it to finish.
        viewModelScope.launch(Dispatchers.IO) {
            updateUserProfileRequest(settings, this@LoginViewModel, accessToken)
        }
    }
}
