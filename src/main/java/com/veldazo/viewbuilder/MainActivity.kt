/*
 * Starts NewService, then shows the Compose app in the app theme, handing it the alarms model that
 * this activity owns.
 */
package com.veldazo.viewbuilder

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.ui.App
import com.veldazo.viewbuilder.ui.theme.ViewBuilderTheme

// The launcher activity: shows App() in the app theme; App's viewModel() calls and the
// alarms model share this activity's view-model store.
class MainActivity : ComponentActivity() {

    /**
     * Created on first access and held in the activity's view-model store, so it outlives
     * configuration changes.
     */
    private val alarmsModel: AlarmsModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including recreation; an already running service gets
        // another start command, not a second instance.
        startService(Intent(this, NewService::class.java))
        setContent {
            ViewBuilderTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    App(alarmsModel = alarmsModel)
                }
            }
        }
    }
}
