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

/**
 * Reads go through the MutableState, so composables that call this recompose when the flag
 * changes.
 */
internal fun readRefreshing(delegate: MutableState<Boolean>): Boolean {
	return delegate.value
}

internal fun writeRefreshing(delegate: MutableState<Boolean>, value: Boolean) {
	delegate.value = value
}

/**
 * The dispose result gets the same model, data sources and refreshing flag as the refresh, so
 * clean-up works on the same state.
 */
private fun DisposableEffectScope.disposeRefreshEffect(
    alarmsModel: AlarmsModel,
    dataSources: JSONArray,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel,
    isRefreshingDelegate: MutableState<Boolean>
): DisposableEffectResult = AlarmsOnDispose(alarmsModel, dataSources, appViewModel, loginViewModel, isRefreshingDelegate)

// Marks the list as refreshing and reloads the alarms in the background.
private fun refreshAndLoad(
    scope: CoroutineScope,
    isRefreshingDelegate: MutableState<Boolean>,
    dataSources: JSONArray,
    alarmsModel: AlarmsModel,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel
) {
    // The flag is set before the coroutine is launched, so the indicator turns on right away
    // rather than only once the coroutine first runs.
    writeRefreshing(isRefreshingDelegate, true)
    scope.launch {
        refreshAlarms(dataSources, alarmsModel, appViewModel, loginViewModel, isRefreshingDelegate)
    }
}

/**
 * PullToRefreshBox is an experimental Material 3 API, so this opt-in is needed to use it.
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
                // Each alarm becomes its own lazy item with no key, so items are matched to alarms
                // by their position in the list.
                for (alarm in alarms) {
                    item {
                        AlarmContainerItem(alarm, alarmsModel, appViewModel, loginViewModel, dataSources)
                    }
                }
            }
        }

    }
}
