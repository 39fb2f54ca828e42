package com.veldazo.viewbuilder.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.alarms.AlarmClass
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.login.LoginViewModel

// Composable list item that renders one alarm class with its label and enable switch.
@Composable
fun AlarmClassListItem(
    alarmClass: AlarmClass,
    alarmsModel: AlarmsModel,
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel
) {
    // Collected as state, so a data source change recomposes the item and re-reads the switch
    // state for the new source.
    val dataSource: DataSource = alarmsModel.dataSource.collectAsState().value
    val tel: String = loginViewModel.telephone.collectAsState().value
    // The enabled state is looked up by class name and data source name together, so one class can
    // be on for one data source and off for another.
    val isChecked = getAlarmClassIsEnabled(
        loginViewModel = loginViewModel,
        eqpClassName = alarmClass.name,
        dataSourceName = dataSource.name
    )

    Box (
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ){
        val onClick = remember {{  }}

        Row(
            modifier = Modifier.clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column (
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Row(
                    modifier = Modifier.padding(4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Takes 80% of the row width, leaving the rest for the switch.
                    Text(
                        modifier = Modifier
                            .padding(0.dp)
                            .fillMaxWidth(0.8f),
                        text = alarmClass.displayName,
                        style = MaterialTheme.typography.bodyLarge
                    )

                    // Keyed on every captured value, so a change of data source or telephone
                    // rebuilds the callback instead of reusing a stale name or number.
                    val enableAlarmClass = remember(
                        loginViewModel, alarmClass, dataSource, tel, appViewModel
                    ) {{ newValue: Boolean ->
                        loginViewModel.setAlarmClassIsEnabled(
                            eqpClassName = alarmClass.name,
                            dataSourceName = dataSource.name,
                            value = newValue
                        )

                        // The enabled flag is saved before the subscription starts or stops, so
                        // the switch state does not wait on the receive call.
                        if (newValue) {
                            // No equipment id is passed, so the subscription is identified by
                            // class name and data source only.
                            loginViewModel.startReceivingAlarms(
                                eqpId = null,
                                eqpClassName = alarmClass.name,
                                dataSource = dataSource,
                                tel = tel,
                                appViewModel = appViewModel
                            )

                            // If at least one alarm class is enabled, then all the default
                            // equipment class alarm subscriptions are implicitly enabled
                            setAllDefaultEqpClassesAlarmsEnabled(
                                loginViewModel = loginViewModel,
                                dataSourceName = dataSource.name,
                                value = true
                            )
                        }
                        else {
                            // Turning one class off leaves the default equipment class flags as
                            // they are; only this class's subscription is stopped.
                            loginViewModel.stopReceivingAlarms(
                                eqpId = null,
                                eqpClassName = alarmClass.name,
                                dataSource = dataSource,
                                tel = tel,
                                appViewModel = appViewModel
                            )
                        }
                    }}

                    Switch(
                        modifier = Modifier.padding(0.dp),
                        checked = isChecked,
                        onCheckedChange = enableAlarmClass,
                        thumbContent = if (isChecked) { { LittleSpacer() } } else null,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = MaterialTheme.colorScheme.secondary,
                            checkedIconColor = MaterialTheme.colorScheme.surface,
                            uncheckedThumbColor = MaterialTheme.colorScheme.secondary,
                            uncheckedTrackColor = MaterialTheme.colorScheme.primary
                        )
                    )
                }
            }
        }
    }
}
