/*
 * Holds settable API base URLs that fall back to a fixed default host while they are empty.
 * hostWebServer always returns that default.
 */
package com.veldazo.viewbuilder.ui

object HostNameProvider {
    var webApiUrl: String = ""
    var connectorApiUrl: String = ""
        val hostNameConnector: String
            get(){
                return if(connectorApiUrl.isNotEmpty())connectorApiUrl else "https://m.host.example"
            }
    val hostNameWeb: String
        get(){
            return if(webApiUrl.isNotEmpty()) webApiUrl else "https://m.host.example"
        }
    val hostWebServer: String
        get(){
            return "https://m.host.example"
        }
}
