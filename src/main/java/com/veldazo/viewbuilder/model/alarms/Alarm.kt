package com.veldazo.viewbuilder.model.alarms

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Date

// One open alarm of a station, as read from QueryAlarms rows and live updates. The fields a live
// update changes in place and the screens show are Compose state, so the list and sheet redraw.
class Alarm {
    var uuid: String = ""
    var source: String = ""
    var sourceName by mutableStateOf("")
    var alarmClassName by mutableStateOf("")
    var sourceState by mutableStateOf("")
    var state by mutableStateOf("")
    var message by mutableStateOf("")
    var destination: String = ""
    var destinationName: String = ""
    var user: String = ""
    var alarmTransition: String = ""
    var instructions: String = ""
    var notes: String = ""
    var priority by mutableStateOf(0)
    var timeStamp by mutableStateOf(Date())
    var normalTime: Date? = null
    var ackTime: Date? = null
    var lastUpdated: Date? = null
    var isAckRequired: Boolean = false
}
