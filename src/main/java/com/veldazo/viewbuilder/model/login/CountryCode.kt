package com.veldazo.viewbuilder.model.login

//region CountryCode

    data class CountryCode(
        var countryCode: String,
        val countryPhoneCode: String = "",
        val countryName: String = "",
        val flagResID: Int = 0
        )
//endregion
