package com.veldazo.viewbuilder.model.niagara

// The destination of a proxy call and the Niagara requests sent to it.
class NiagaraDataSourceRequest {
    var path: String = ""
    var username: String = ""
    var password: String = ""
    var destination: String = ""
    var authenticationType: String = ""
    var dataSourceTypeId: Int = 0
    var requests: ArrayList<NiagaraRequest> = ArrayList()
}
