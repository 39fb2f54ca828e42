package com.veldazo.viewbuilder.model.alarms

import java.util.Date

// One open alarm of a station, as read from QueryAlarms rows and live updates.
class Alarm {
    var uuid: String = ""
    var source: String = ""
    var sourceName: String = ""
    var alarmClassName: String = ""
    var sourceState: String = ""
    var state: String = ""
    var message: String = ""
    var destination: String = ""
    var destinationName: String = ""
    var user: String = ""
    var alarmTransition: String = ""
    var instructions: String = ""
    var notes: String = ""
    var priority: Int = 0
    var timeStamp: Date = Date()
    var normalTime: Date? = null
    var ackTime: Date? = null
    var lastUpdated: Date? = null
    var isAckRequired: Boolean = false
}
