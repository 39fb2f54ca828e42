/*
 * Compose root of the app: App creates the shared view models once and passes the same instances
 * into each navigation destination, starting at Login. A process-wide ViewModelStore keeps the
 * caller's alarms model reachable through getViewModelStore(). While App is composed, it collects
 * the alarms model's notification events and posts each alarm as a system notification through
 * showAlarmNotification. On API 33 and above, App asks for the notification permission through
 * RuntimePermissionsDialog.
 */
package com.veldazo.viewbuilder.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.R
import com.veldazo.viewbuilder.model.alarms.Alarm
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.query.QueryModel
import com.veldazo.viewbuilder.model.weather.WeatherViewModel
import com.veldazo.viewbuilder.ui.alarms.Alarms

/**
 * Declared at top level, so one store lives for the whole process rather than per activity, and
 * its entries outlast App leaving composition.
 */
private val mViewModelStore = ViewModelStore()

/**
 * Returns the same store on every call, so callers see whatever App last put there.
 */
fun getViewModelStore(): ViewModelStore {
    return mViewModelStore;
}

@Composable
fun App(
    navController: NavHostController = rememberNavController(),
    alarmsModel: AlarmsModel
) {

    // viewModel() resolves against the current owner, so each model is created once and reused on
    // recomposition; passing these instances to every destination lets the screens share state.
    val loginViewModel: LoginViewModel = viewModel()
    val appViewModel:AppViewModel = viewModel()
    val weatherViewModel: WeatherViewModel = viewModel();
    val dataSourcesModel:DataSourcesModel = viewModel()
    val queryModel: QueryModel = viewModel()
    // Keep the alarms model reachable through getViewModelStore(). The store clears the entry it
    // replaces, so the live model is put only when it isn't the one there already.
    if (mViewModelStore.get("alarmsModel") !== alarmsModel) mViewModelStore.put("alarmsModel", alarmsModel);

    // Keyed on Unit, so the log runs once, when App leaves composition.
    DisposableEffect(Unit){
        onDispose { println("app destroyed") }
    }

    // A new alarm from the live updates raises an Android notification.
    val context = LocalContext.current
    // Keyed on alarmsModel: passing a different model cancels the old collection and starts a new
    // one. Collection stops when App leaves composition, so no notifications are raised after
    // that.
    LaunchedEffect(alarmsModel) {
        alarmsModel.notificationEvent.collect { alarm -> showAlarmNotification(context, alarm) }
    }

    // Both callbacks are empty, so the outcome of the request is not acted on here.
    if(Build.VERSION.SDK_INT >= 33) {
        RuntimePermissionsDialog(
            "android.permission.POST_NOTIFICATIONS",
            {

            },
            {

            }
        )
    }

    // Routes are type-safe: each composable<T> registers the type T as its route, and navigation
    // starts at Login.
    NavHost(
        navController = navController,
        startDestination = Login
    ) {
        composable<Login> {
            LoginScreen(
                appViewModel = appViewModel,
                loginViewModel = loginViewModel,
                weatherViewModel = weatherViewModel,
                navController = navController
            )
        }

        composable<VerificationScreen> {
            VerificationScreen(
                loginViewModel = loginViewModel,
                appViewModel = appViewModel,
                navController = navController,
                weatherViewModel = weatherViewModel
            )
        }



        composable<BottomNavigationBar> {
            BottomNavigationBar(
                appViewModel,
                navController,
                loginViewModel,
                weatherViewModel,
                dataSourcesModel,
                alarmsModel,
                queryModel
            )
        }

        // This destination draws only an empty white full-screen box.
        composable<TestScreen> {
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
            ) {

            }
        }

        composable<Alarms> {
            Alarms(loginViewModel, appViewModel, dataSourcesModel, alarmsModel);
        }
    }
}

// Posts the alarm on the "alarms" channel, one notification per alarm.
fun showAlarmNotification(context: Context, alarm: Alarm) {
    val manager = NotificationManagerCompat.from(context)
    // Creating the channel on every call does no harm: an existing channel with the id "alarms"
    // keeps its importance, and only its name is refreshed.
    manager.createNotificationChannel(NotificationChannelCompat.Builder("alarms", NotificationManagerCompat.IMPORTANCE_HIGH).setName("Alarms").build())
    val notification = NotificationCompat.Builder(context, "alarms")
        .setSmallIcon(R.drawable.notifications)
        .setContentTitle("${alarm.state} alarm: ${alarm.sourceName}")
        .setContentText(alarm.message)
        .setAutoCancel(true)
        .build()
    // The id comes from the alarm's uuid, so posting the same alarm again replaces its
    // notification instead of adding a second one.
    manager.notify(alarm.uuid.hashCode(), notification)
}

@Composable
fun RuntimePermissionsDialog(
    permission : String,
    onPermissionGranted : () -> Unit,
    onPermissionDenied : () -> Unit
) {
    // Below API 33 there is no runtime notification permission, so nothing is requested.
    if(Build.VERSION.SDK_INT >= 33) {
        val context = LocalContext.current
        val isPermissionGranted = ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED;
        // Returning before the launcher is remembered means the request is set up only while the
        // permission is still missing.
        if(isPermissionGranted) {
            return;
        }
        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { isGranted ->
                if(isGranted) {
                    onPermissionGranted()
                } else {
                    onPermissionDenied();
                }
            }
        )
        // SideEffect runs after each committed recomposition, so the request is launched again on
        // every recomposition while the permission stays ungranted.
        SideEffect {
            launcher.launch(permission)
        }
    } else {
        return
    }
}
