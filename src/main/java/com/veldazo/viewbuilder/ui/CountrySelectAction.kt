package com.veldazo.viewbuilder.ui

import com.veldazo.viewbuilder.model.login.CountryCode
import com.veldazo.viewbuilder.model.login.LoginViewModel

// Closes the country dialog and applies the chosen country code.
internal class CountrySelectAction(
    private val loginViewModel: LoginViewModel,
    private val countryItem: CountryCode
) : () -> Unit {
    /**
     * Lets the action be passed as a plain () -> Unit callback; invoking it only runs select.
     */
    override fun invoke() {
        select()
    }

    fun select() {
        loginViewModel.updateOpenCountryDialog(false)
        loginViewModel.updateCountryCode(countryItem)
    }
}
