package com.veldazo.viewbuilder

// Holds the runnable that NewService posts and reposts on its handler.
object BackgroundService {
    lateinit var runnable: Runnable
}
