package com.veldazo.viewbuilder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.login.listOfCountries
import com.veldazo.viewbuilder.model.login.searchCountryList

// Card holding a search field and the list of countries, filtered by the search text.
@Composable
fun CountriesList(loginViewModel: LoginViewModel) {

    val countryList: List<String> = listOfCountries
    // The search text survives recomposition only while this composable stays in composition.
    // Leaving it resets the search to empty.
    val searchValue = remember { mutableStateOf("") }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(0.dp)
            .fillMaxHeight(1f),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 6.dp
        )
    ) {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,

            ) {

            Row(
                modifier = Modifier.fillMaxWidth(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,

                ) {
                TextField(
                    value = searchValue.value,
                    onValueChange = { searchValue.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    singleLine = true
                )

            }

            LazyColumn {
                // Reading searchValue.value here makes every keystroke rebuild the filtered list,
                // with no caching between compositions.
                val filteredCountryList: List<String>
                // An empty search shows the full list and skips searchCountryList, so any text,
                // even a single space, goes through the filter.
                if (searchValue.value.isEmpty()) {
                    filteredCountryList = countryList
                } else {
                   filteredCountryList =
                        searchCountryList(countryList = countryList, search = searchValue.value)
                }

                // Each item receives the filtered list rather than the full one, so
                // countriesListItem sees only the countries currently shown.
                items(filteredCountryList) { country ->
                    countriesListItem(
                        countryList = filteredCountryList,
                        loginViewModel = loginViewModel,
                        country = country
                    )
                }
            }
        }
    }
}
