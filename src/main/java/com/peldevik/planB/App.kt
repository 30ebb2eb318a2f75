/*
 * Initialises WLSAPI with the application at startup, then stores the application in the static
 * context field, which stays null until onCreate runs.
 */
package com.peldevik.planB

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import com.renvetix.blelibrary.WLSAPI

class App : Application() {


    companion object {

        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        WLSAPI.init(this)
        context = this
    }
}
