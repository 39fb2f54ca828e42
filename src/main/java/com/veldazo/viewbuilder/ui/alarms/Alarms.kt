/*
 * Renders the alarms screen and ties loading and unsubscribing to how long that screen stays in
 * the composition. Alarms waits until the data sources exist, then a DisposableEffect keyed on
 * them calls refreshAndLoad on entry and AlarmsOnDispose on exit. Pull to refresh runs the same
 * refreshAndLoad path. One remembered MutableState<Boolean> is shared by every path:
 * refreshAndLoad sets it true, refreshAlarms and the dispose handler set it false, and
 * AlarmContainer reads it to show the pull indicator. The alarm list, error text, selection and
 * sheet visibility all come from AlarmsModel flows that are collected here.
 */
package com.veldazo.viewbuilder.ui.alarms

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.GetDataState
import com.veldazo.viewbuilder.model.alarms.Alarm
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel

/**
 * Reads and writes of the shared refreshing flag go through these two helpers, so every path uses
 * the same MutableState.
 */
internal fun readRefreshing(isRefreshing: MutableState<Boolean>): Boolean {
	return isRefreshing.value
}

internal fun writeRefreshing(isRefreshing: MutableState<Boolean>, value: Boolean) {
	isRefreshing.value = value
}

/**
 * Declared on DisposableEffectScope because onDispose is only reachable there, which lets the
 * DisposableEffect block in Alarms end with this call as its required result.
 */
private fun DisposableEffectScope.disposeRefreshEffect(
    alarmsModel: AlarmsModel,
    dataSources: JSONArray,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel,
    isRefreshing: MutableState<Boolean>
): DisposableEffectResult = AlarmsOnDispose(alarmsModel, dataSources, appViewModel, loginViewModel, isRefreshing)

// Marks the list as refreshing and reloads the alarms in the background.
private fun refreshAndLoad(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    dataSources: JSONArray,
    alarmsModel: AlarmsModel,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel
) {
    // The flag is raised before the coroutine starts, so the indicator shows on the very next
    // frame even if loading has not begun.
    writeRefreshing(isRefreshing, true)
    scope.launch {
        refreshAlarms(dataSources, alarmsModel, appViewModel, loginViewModel, isRefreshing)
    }
}

/**
 * The pull indicator shows whenever isRefreshing is true, whether the user pulled or the entry
 * effect started the load; a pull calls onRefresh, which is expected to set that flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlarmContainer(
    state: PullToRefreshState,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    alarms: SnapshotStateList<Alarm>,
    getState: GetDataState,
    alarmsModel: AlarmsModel,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel,
    dataSources: JSONArray
) {
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        state = state
    ) {
        Box(
            modifier = Modifier.fillMaxHeight().padding(top = 16.dp),
            contentAlignment = Alignment.TopEnd
        ) {
            LazyColumn {
                // Iterating the SnapshotStateList while the LazyColumn is built means any add or
                // removal in alarmsModel.alarms rebuilds the list; items have no keys, so each row
                // is matched by its position.
                for (alarm in alarms) {
                    item {
                        AlarmListItem(alarm, alarmsModel, appViewModel, loginViewModel, dataSources)
                    }
                }
            }
        }

    }
}

// Dialog that ignores dismiss requests, so the loader stays until it leaves the composition.
@Composable
fun FullScreenLoader(bgColor: Color = Color.Black.copy(alpha = 0.1f)) {
    Dialog(onDismissRequest = {}) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner fills this 64 dp row's height, and aspectRatio(1f) makes it a 64 dp
            // square.
            Row(
                modifier = Modifier.height(64.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .fillMaxHeight(1f)
                        .aspectRatio(1f),
                )
            }
        }
    }
}

/**
 * Matching is on the exact string, so any other value, including a different letter case, gets a
 * transparent colour; the last argument is alpha on a 0–255 scale, which makes Cleared more
 * see-through than the other two states.
 */
fun getAlarmColour(state: String): Color {
    return when (state) {
        "Cleared" ->    Color(37, 218, 173, 125)
        "Acked" ->      Color(255, 178, 43, 200)
        "Unacked" ->    Color(252, 75, 108, 200)
        else ->         Color.Transparent
    }
}

/**
 * The Alarms tab: on entry it loads the open alarms of the enabled alarm classes and subscribes to
 * them; pull to refresh reloads; leaving removes the subscriptions. A tapped alarm opens its
 * details sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Alarms(
    loginViewModel: LoginViewModel,
    appViewModel: AppViewModel,
    dataSourcesModel: DataSourcesModel,
    alarmsModel: AlarmsModel
) {
    // Taking .value into a plain val, not a `by` delegate, lets the null check below smart-cast
    // dataSources to non-null for the rest of the function.
    val dataSources = dataSourcesModel.dataSources.collectAsState().value
    val getState by alarmsModel.getState.collectAsState()
    val errorMessage by alarmsModel.errorMessage.collectAsState()
    val showDetailsSheet by alarmsModel.showDetailsSheet.collectAsState()
    val alarmSelected by alarmsModel.alarmSelected.collectAsState()
    // The flag and the scope survive recomposition; coroutines in this scope are cancelled when
    // Alarms leaves the composition.
    val isRefreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The data sources hold the stations' credentials, so they are loaded first when missing.
    if (dataSources == null) {
        // Keyed on Unit, so the fetch runs once while this branch stays composed, not on every
        // recomposition.
        LaunchedEffect(Unit) { dataSourcesModel.getDataSources(appViewModel.accessToken) }
        // A load that failed says why instead of spinning on.
        val loadError by dataSourcesModel.loadError.collectAsState()
        // An empty loadError means no failure has been reported yet, so the spinner is shown.
        if (loadError.isEmpty()) CircularProgressIndicator()
        else Text(loadError, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
        // Nothing below is composed until the data sources arrive; the recomposition they trigger
        // then reaches the effect.
        return
    }
    // If the dataSources instance changes, the old effect's onDispose runs first and removes the
    // subscriptions for the old sources; only then does the new effect load and subscribe with the
    // new ones.
    DisposableEffect(dataSources) {
        refreshAndLoad(scope, isRefreshing, dataSources, alarmsModel, appViewModel, loginViewModel)
        disposeRefreshEffect(alarmsModel, dataSources, appViewModel, loginViewModel, isRefreshing)
    }
    Column {
        Text("Alarms", style = MaterialTheme.typography.headlineLarge, modifier = Modifier.padding(start = 8.dp))
        if (errorMessage.isNotEmpty()) {
            Text(errorMessage, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
        }
        // The flag is read here, during composition, so every write to it recomposes the container
        // and updates the indicator.
        AlarmContainer(
            rememberPullToRefreshState(), readRefreshing(isRefreshing),
            { refreshAndLoad(scope, isRefreshing, dataSources, alarmsModel, appViewModel, loginViewModel) },
            alarmsModel.alarms, getState, alarmsModel, appViewModel, loginViewModel, dataSources
        )
    }
    // Placed outside the Column so the sheet is not laid out with the list; dismissing it only
    // clears the model's visibility flag.
    DetailsSheet(showDetailsSheet, { alarmsModel.updateShowDetailsSheet(false) }, rememberModalBottomSheetState(), alarmSelected)
}

// Leaving the tab removes the subscriptions made for it at the station and the connector.
fun DisposableEffectScope.AlarmsOnDispose(
    alarmsModel: AlarmsModel,
    dataSources: JSONArray,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel,
    isRefreshing: MutableState<Boolean>
): DisposableEffectResult = onDispose {
    // Clears the flag so that leaving in the middle of a load does not leave the indicator stuck
    // on if the screen is shown again.
    writeRefreshing(isRefreshing, false)
    // dataSources is the set captured when the effect was created, but the access token is read at
    // dispose time.
    alarmsModel.removeServerSubscriptions(appViewModel.accessToken, dataSources, loginViewModel.userId)
}

// Loads the open alarms of the enabled classes and registers their subscriptions.
fun refreshAlarms(
    dataSources: JSONArray,
    alarmsModel: AlarmsModel,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel,
    isRefreshing: MutableState<Boolean>
) {
    // Alarms are fetched before the subscription is registered, and both calls use the same token,
    // general settings and sources.
    alarmsModel.getAlarms(appViewModel.accessToken, loginViewModel.generalSettings, dataSources, loginViewModel.userId)
    alarmsModel.addServerSubscription(appViewModel.accessToken, loginViewModel.generalSettings, dataSources)
    // refreshAlarms is not a suspend function, so the flag clears as soon as both calls return
    // inside the launched coroutine.
    writeRefreshing(isRefreshing, false)
}
