/*
 * Shows the alarms for the current data source as a scrolling list of cards, plus a bottom sheet
 * with the details of one alarm. AlarmList collects the alarm flow from AlarmsModel and picks a
 * list, an empty message or a spinner. Each card writes back to the model: a tap sets the details
 * flag and the selected alarm, and the button sends an acknowledgement with the access token, the
 * user id and the data sources. DetailsSheet reads no model itself: its caller must pass the flag,
 * the alarm and a dismiss callback for the sheet to open and close.
 */
package com.veldazo.viewbuilder.ui.alarms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.R
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.alarms.Alarm
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.utils.Utils

// Card for one alarm: tapping it opens the details sheet, the button acknowledges the alarm.
@Composable
fun AlarmListItem(
    alarm: Alarm,
    alarmsModel: AlarmsModel,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel,
    dataSources: JSONArray?
) {
    // Both model updates run in the same click handler; the sheet only appears once a caller
    // passes these values into DetailsSheet.
    ElevatedCard(
        onClick = {
            alarmsModel.updateShowDetailsSheet(true)
            alarmsModel.updateAlarmSelected(alarm)
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {


        // The colour comes from getAlarmColour, the same helper DetailsSheet uses, so a card and
        // its details sheet share a colour for the same state.
        var state = alarm.state
        var color = getAlarmColour(state)
        Row(
            modifier = Modifier
                .background(color)
                ,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

                // This column takes 81% of the row width; in a Row the next child is measured
                // against what is left, so the button column gets the remaining width.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.81f)
                        .padding(0.dp)
                    ,

                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {

                    // The raw state string is the card's headline, with no mapping or translation.
                    Text(
                        modifier = Modifier.padding(start = 8.dp, top = 8.dp)
                            .fillMaxWidth(),
                         text = alarm.state,
                        textAlign = TextAlign.Start,
                        style = MaterialTheme.typography.headlineSmall,

                        )
                    // The pattern gives an abbreviated month, a two-digit day, a four-digit year
                    // and a 12-hour time with an AM/PM marker; the details sheet shows the same
                    // timestamp unformatted.
                    var timeStamp = Utils.formatDate(alarm.timeStamp, "MMM dd, yyyy hh:mm a")
                    Text(
                        modifier = Modifier.padding(start = 8.dp, bottom = 0.dp)
                            .fillMaxWidth(),
                        text = timeStamp,
                        textAlign = TextAlign.Start,
                        style = MaterialTheme.typography.bodyMedium,


                    )
                }


                // fillMaxWidth(1f) here fills only the width left over after the 81% column.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(1f)
                        .fillMaxHeight()
                        .padding(8.dp)
                        ,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // The card passes the whole data source array it was given and a literal 0. It
                    // changes nothing locally, so the list can only change through the flow that
                    // AlarmList collects.
                    OutlinedIconButton(onClick = {
                        alarmsModel.acknowledgeAlarm(
                            appViewModel.accessToken,
                            alarm,
                            dataSources,
                            loginViewModel.userId,
                            0
                        )
                    }) {
                        // Color.Unspecified keeps the drawable's own colours instead of tinting it
                        // with the button's content colour.
                        Icon(
                            painter = painterResource(id = R.drawable.ic_bell_check_outline),
                            contentDescription = "Acknowledge Alarm",
                            tint = Color.Unspecified
                        )
                        // The label is white whatever the theme, so it relies on the alarm colour
                        // behind it for contrast.
                        Text("Ack", color = Color.White, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }






        // These detail lines sit below the coloured row, on the card's background colour. Without
        // a full-width modifier, the Center alignment only shows on text that wraps.
        Text(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 0.dp), text = "Source: ${
                alarm.sourceName}",
            textAlign = TextAlign.Center,
        )


        Text(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 0.dp), text = "Source State: ${
                alarm.sourceState
            }",
            textAlign = TextAlign.Center,
            )

        Text(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 0.dp),
            text = "Priority: ${alarm.priority}",
            textAlign = TextAlign.Center,
            )

        Text(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 0.dp), text = "Message: ${alarm.message}",
            textAlign = TextAlign.Center,
        )

        // Only this last line has bottom padding, which closes the card's content.
        Text(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), text = "Alarm Class: ${
                alarm.alarmClassName
            }",
            textAlign = TextAlign.Center,

            )

    }
}

/**
 * The opt-in is needed because ModalBottomSheet and SheetState are experimental Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailsSheet(
    showDetailsSheet: Boolean,
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
    alarm: Alarm?,
) {
    // When the flag is false, nothing is composed. The flag can only be reset outside this
    // function, so onDismissRequest has to clear it or the sheet reopens on the next
    // recomposition.
    if (showDetailsSheet) {
    // The empty dragHandle removes the default handle. A swipe down or a tap on the scrim still
    // calls onDismissRequest.
    ModalBottomSheet(
        onDismissRequest = {
            onDismissRequest.invoke()
        },
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.background,
        dragHandle = {},
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
            ,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Text(
                text = "Alarm Details",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(8.dp),

                )


            // A null alarm maps to "Unknown" so that a colour can always be computed, but the
            // content below is skipped. In that case the sheet shows only the header.
            var state = alarm?.state ?: "Unknown"
            var color = getAlarmColour(state)

            // alarm is a parameter, so inside this check it is smart-cast to non-null and every
            // field read below reaches the alarm.
            if (alarm != null) {
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth()
                        .background(color)
                        .padding(10.dp),
                    horizontalAlignment = Alignment.Start

                ) {

                    Text(
                        text = "State: ${alarm?.state}",
                        style = MaterialTheme.typography.headlineSmall,

                        )
                    Text(
                        text = "Source: ${alarm?.sourceName}",
                        style = MaterialTheme.typography.bodyLarge,

                        )
                    // When sourceState is null, this line shows an empty value instead of the text
                    // "null".
                    Text(
                        text = "Source State: ${alarm?.sourceState ?: ""}",
                        style = MaterialTheme.typography.bodyMedium,

                        )
                    Text(
                        text = "Priority: ${alarm?.priority}",
                        style = MaterialTheme.typography.bodyLarge,
                        )
                    // The timestamp is shown as is, unlike the card, which formats it with
                    // Utils.formatDate.
                    Text(
                        text = "Date: ${alarm?.timeStamp}",
                        style = MaterialTheme.typography.bodyMedium,

                        )
                    Text(
                        text = "Message: ${alarm?.message}",
                        style = MaterialTheme.typography.bodyLarge

                        )

                    Text(
                        text = "Class: ${alarm?.alarmClassName}",
                        style = MaterialTheme.typography.bodyLarge,
                        )
                }
            }
        }
    }
    }
}


/**
 * data is handed to every card unchanged and is only used when an alarm is acknowledged.
 */
@Composable
fun AlarmList(
    alarmsViewModel: AlarmsModel,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel,
    data: JSONArray
) {


        // collectAsState recomposes this function on each emission of the flow.
        val alarmsList by alarmsViewModel.mutableAlarmsFlatForCurrentDataSource.collectAsState()

        // The list needs both a non-empty list and a received response. For example, with the
        // response received and 3 alarms, three cards show. With the response received and 0
        // alarms, the message shows. Before the response arrives, the spinner shows even if the
        // flow already holds alarms.
        if (alarmsList.isNotEmpty() && alarmsViewModel.flatResponseReceived) {
                LazyColumn(
                    contentPadding = PaddingValues(top = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                    // Items are identified only by their index, so when the list changes, a
                    // position may show a different alarm.
                    items(alarmsList.size) { index ->
                        val alarm = alarmsList[index]
                            AlarmListItem(
                                alarm,
                                alarmsModel = alarmsViewModel,
                                appViewModel = appViewModel,
                                loginViewModel = loginViewModel,
                                dataSources = data
                            )
                    }
                }
            } else if (alarmsViewModel.flatResponseReceived && alarmsList.isEmpty()){
                // This text assumes the flow holds only unacknowledged alarms.
                Text(text = "There are currently no unacknowledged alarms for this source", textAlign = TextAlign.Left)
            }
            else {
                // This branch also covers a non-empty list that arrives before
                // flatResponseReceived is set.
                CircularProgressIndicator()
            }
}
