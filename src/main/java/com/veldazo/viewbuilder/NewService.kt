/*
 * Runs as a started, unbound service that shows a toast ten seconds after each start and then
 * every five seconds, until it is destroyed. The repeating Runnable is kept in
 * BackgroundService.runnable, so startInfiniteExecution and onDestroy both cancel the same chain
 * through the handler field.
 */
package com.veldazo.viewbuilder

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.widget.Toast
import kotlinx.coroutines.Job

class NewService: Service() {

    private var player: MediaPlayer? = null
    private var job: Job? = null
    var handler: Handler? = null
    var context: Context = this

    // execute the service
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInfiniteExecution()
        // START_STICKY asks the system to recreate the service after killing it and to call
        // onStartCommand again.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    override fun onDestroy() {
        super.onDestroy()
        // A stopped service no longer says it is running.
        handler?.removeCallbacks(BackgroundService.runnable)
        Toast.makeText(this, "Service stopped", Toast.LENGTH_LONG).show()

    }

    fun startInfiniteExecution() {
        // A repeated start replaces the running chain instead of adding one beside it.
        handler?.removeCallbacks(BackgroundService.runnable)
        handler = Handler()
        BackgroundService.runnable = object : Runnable {

            override fun run() {
                Toast.makeText(context, "Service is still running", Toast.LENGTH_LONG).show()
                // The runnable reposts itself, so toasts keep coming every 5000 ms until its
                // callbacks are removed.
                handler?.postDelayed(BackgroundService.runnable, 1000 * 5)
            }
        }
        // The first toast comes 10000 ms after the start.
        handler?.postDelayed(BackgroundService.runnable, 1000 * 10)
    }
}
