package com.veldazo.viewbuilder.ui.settings

import android.util.Log
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.alarms.AlarmClass
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.dataSources.SaveState
import com.veldazo.viewbuilder.model.login.LoginViewModel

// Helpers that read, change and remove alarm entries in the user's general settings
// and save the updated settings to the user profile.

// Toggles the alarm class for the given data source in the general settings and saves them
private fun toggleAlarmClassEnabled(
    loginViewModel: LoginViewModel,
    alarmClass: AlarmClass,
    dataSource: DataSource,
    tel: String,
    appViewModel: AppViewModel,
    checked: Boolean
) {
    val alarmClassName = alarmClass.name
    val slotPath = alarmClass.slotPath
    val dataSourceName = dataSource.name
    val destination = dataSource.destination
    val newGenSettings =
        setNewGeneralSettings(loginViewModel, alarmClassName, slotPath, dataSourceName, destination)

    updateGeneralSettings(loginViewModel, newGenSettings, tel.toString(), appViewModel)
}

fun getAlarmClassIsEnabled(
    loginViewModel: LoginViewModel,
    alarmClassNameIn: String,
    dsName: String): Boolean {
    // True only if some entry for dsName has this class name and is enabled. slotPath is not
    // compared here, unlike in setNewGeneralSettings.
    val generalSettings = loginViewModel.generalSettings
    //{"alarms":[{"dataSource":"ds1","alarmClasses":[{"name":"alarmclass4","enabled":true},{"name":"alarmclass1","enabled":false}]}]}
    if (generalSettings.has("alarms")) {
        val alarmsSettings = generalSettings.getJSONArray("alarms")
        for (i in 0 until alarmsSettings.length()) {
            val setting = alarmsSettings.getJSONObject(i)
            val alarmClasses = setting.getJSONArray("alarmClasses")
            val dsNameInConfig = setting.getString("dataSource")
            if (dsNameInConfig == dsName) {
                for (p in 0 until alarmClasses.length()) {
                    val alarmClass = alarmClasses.getJSONObject(p)
                    val alarmClassName = alarmClass.getString("name")
                    val enabled = alarmClass.getBoolean("enabled")

                    if (alarmClassNameIn == alarmClassName && enabled) {
                        return true
                    }
                }
            }
        }
    }
    return false
}

/**
 * Toggles the enabled state of an alarm class of a data source in the general user settings.
 * Missing alarm class or data source entries are added with the toggled state.
 *
 * @param loginViewModel The user data holding the general settings
 * @param alarmClassNameIn The name of the alarm class to toggle
 */
fun setNewGeneralSettings(
    loginViewModel: LoginViewModel,
    alarmClassNameIn: String,
    alarmSlotPath: String,
    dsName: String,
    destination: String
): JSONObject {
    // The settings object is changed in place and returned, so the caller and loginViewModel see
    // the same edited object.
    val generalSettings = loginViewModel.generalSettings
     // Read before any change, so every branch writes its opposite. For example, stored true gives
     // false, and a missing entry gives true.
     val enabled = getAlarmClassIsEnabled(loginViewModel, alarmClassNameIn, dsName )

   // An empty "alarms" array also takes the else branch, because the loop below adds a new data
   // source only on its last pass and would never run.
   if (generalSettings.has("alarms") && generalSettings.getJSONArray("alarms").length() > 0) {
        val alarmsSettings = generalSettings.getJSONArray("alarms")
         var found = false
        var dsFoundInConfig = false
        for (i in 0 until alarmsSettings.length()) {
            val setting = alarmsSettings.getJSONObject(i)
            val dsNameFound = setting.getString("dataSource")
            val alarmClasses = setting.getJSONArray("alarmClasses")
            if (dsName == dsNameFound) {
                dsFoundInConfig = true
                for (p in 0 until alarmClasses.length()) {
                    val alarmClass = alarmClasses.getJSONObject(p)
                    val alarmClassName = alarmClass.getString("name")
                    val slotPath = alarmClass.getString("slotPath")
                     // A match needs both name and slotPath. The same name with another slotPath
                     // counts as missing and gets its own entry.
                     if (alarmClassNameIn == alarmClassName && slotPath == alarmSlotPath && !found) {
                        found = true
                        alarmClass.remove("enabled")
                        if (enabled) {
                            alarmClass.put("enabled", false)
                        } else {
                            alarmClass.put("enabled", true)
                        }
                        Log.d("setNewGeneralSettings","1")
                        break
                    }
                }
                if (found) {
                 // Returns as soon as one matching class is toggled, so later entries for the same
                 // data source are left unchanged.
                 return generalSettings
                }
                else if (!found) {
                    // Appended into the array held by generalSettings. The loop goes on, and every
                    // later entry for dsName that lacks the class also gets one.
                    val newAlarmEnabled = JSONObject()
                    newAlarmEnabled.put("name", alarmClassNameIn)
                    newAlarmEnabled.put("slotPath", alarmSlotPath)
                    newAlarmEnabled.put("enabled", !enabled)
                    alarmClasses.put(newAlarmEnabled)
                    generalSettings.put("alarms", alarmsSettings)
                    Log.d("setNewGeneralSettings","2")
                 }
            }
             // Runs only on the last pass with no entry for dsName, so the new data source is
             // appended once, after every entry was checked.
             if (!dsFoundInConfig && i == alarmsSettings.length() - 1) {
                 Log.d("setNewGeneralSettings","3")
                val newAlarmEnabled = JSONObject()
                newAlarmEnabled.put("name", alarmClassNameIn)
                newAlarmEnabled.put("slotPath", alarmSlotPath)
                newAlarmEnabled.put("enabled", !enabled)
                val alarmsClassesArr = JSONArray()

                alarmsClassesArr.put(newAlarmEnabled)
                val dsAlarms = JSONObject()
                dsAlarms.put("dataSource", dsName)
                dsAlarms.put("destination", destination)
                dsAlarms.put("alarmClasses", alarmsClassesArr)
                alarmsSettings.put(dsAlarms)
                generalSettings.put("alarms", alarmsSettings)
            }
        }
    }  else {
       val alarmsClassesArr = JSONArray()
       val alarmsArr = JSONArray()
        val newAlarmEnabled = JSONObject()
        newAlarmEnabled.put("name", alarmClassNameIn)
        newAlarmEnabled.put("slotPath", alarmSlotPath)
        newAlarmEnabled.put("enabled", !enabled)
        alarmsClassesArr.put(newAlarmEnabled)
        val dsAlarms = JSONObject()
        dsAlarms.put("dataSource", dsName)
        dsAlarms.put("destination", destination)
        dsAlarms.put("alarmClasses", alarmsClassesArr)
        alarmsArr.put(dsAlarms)
        generalSettings.put("alarms", alarmsArr)
    }

    return generalSettings
}

fun removeDsFromGeneralSettings(
    loginViewModel: LoginViewModel,
    dsName: String
): JSONObject {
    var found = -1
    val generalSettings = loginViewModel.generalSettings
     if (generalSettings.has("alarms")) {
        val alarmsSettings = generalSettings.getJSONArray("alarms")
        for (i in 0 until alarmsSettings.length()) {
              val dsNameFound = alarmsSettings.getJSONObject(i).getString("dataSource")
              if (dsName == dsNameFound) {
                // Keeps the last matching index, so only one entry is removed even if dsName
                // appears more than once.
                found = i
             }
        }
      if (found > -1) {
           alarmsSettings.remove(found)
        }
    }
   // Only the in-memory settings change here; nothing is saved to the profile.
   return generalSettings
}

fun updateGeneralSettings(
    loginViewModel: LoginViewModel,
    newGenSettings: JSONObject,
    tel: String,
    appViewModel: AppViewModel
) {
    val newSettings = JSONObject()
    // The save is marked as in progress before the profile update request is sent.
    loginViewModel.updateSavingState(SaveState.INPROGRESS)
    // The other profile fields are copied from loginViewModel so that the update carries the whole
    // profile.
    newSettings.put("name", loginViewModel.user)
    newSettings.put("profileId", loginViewModel.profile)
    // Stored as a JSON string, not a nested object.
    newSettings.put("generalSettings", newGenSettings.toString())
    newSettings.put("telephone", tel.toString())
    newSettings.put("languageId", loginViewModel.languageId)
    newSettings.put("roles", loginViewModel.roles)
    newSettings.put("secondaryAuthType", loginViewModel.secondaryAuthType)
    newSettings.put("retainMqttData", loginViewModel.retainMqttData)
    loginViewModel.updateUserProfile(appViewModel.accessToken, newSettings)
}
