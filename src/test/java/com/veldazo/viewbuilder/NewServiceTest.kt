/*
 * Checks that starting the app starts NewService and that the service shows toasts on a timer,
 * with time moved by idling Robolectric's main looper, which stands still otherwise.
 */
package com.veldazo.viewbuilder

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class NewServiceTest : AppTest() {
    @Test
    fun startedByTheAppItToastsWhileRunningAndWhenStopped() {
        val intent = shadowOf(compose.activity.application).nextStartedService
        assertEquals(NewService::class.java.name, intent.component?.className)
        // Two start commands on one created service.
        val service = Robolectric.buildService(NewService::class.java, intent).create().startCommand(0, 1).startCommand(0, 2)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("Service is still running", ShadowToast.getTextOfLatestToast())
        // After 15 s of looper time exactly two toasts have shown.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(2, ShadowToast.shownToastCount())
        service.destroy()
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("Service stopped", ShadowToast.getTextOfLatestToast())
        // Destroying adds one toast, for three in total.
        assertEquals(3, ShadowToast.shownToastCount())
    }
}
