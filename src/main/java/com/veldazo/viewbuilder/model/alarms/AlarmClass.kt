package com.veldazo.viewbuilder.model.alarms

// A station's alarm class (name, display name and slot path).
class AlarmClass {
    var name: String = ""
    var displayName: String = ""
    var slotPath: String = ""
}
