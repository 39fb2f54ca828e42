/*
 * Returns a new list of the countries whose names contain the key, ignoring case and keeping the
 * original order.
 */
package com.veldazo.viewbuilder.model.login

fun List<CountryCode>.searchCountryList(key: String): List<CountryCode> {
    val tempList = ArrayList<CountryCode>()
    for(country in this){
        if(country.countryName.lowercase().contains(key.lowercase())){
            tempList.add(country)
        }
    }
    return tempList
}
