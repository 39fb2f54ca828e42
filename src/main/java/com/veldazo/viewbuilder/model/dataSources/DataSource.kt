package com.veldazo.viewbuilder.model.dataSources

// A data source record as the screens edit it; id 0 means a new, unsaved source.
class DataSource {
    var name: String = ""
    var id: Int = 0
    var destination: String = ""
    var username: String = ""
    var password: String = ""
    var authenticationType: String = ""
    var dataSourceTypeId: Int = 0
    var dataSourceType: String? = null
    var url: String = ""
    var dsValues: String = ""
}
