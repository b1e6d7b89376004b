/*
 * Keeps itself in the companion field myApplication and records the most recently created
 * activity. It lazily builds one EShareApplicationViewModel for as long as this object lives. On
 * start it makes sure a uuid is stored, and it calls initializeInit unless first-entry preferences
 * say otherwise.
 */
package com.meldenix.czurwma

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.multidex.MultiDexApplication
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.preferences.FirstPreferences
import com.meldenix.czurwma.utils.initializeInit
import com.meldenix.czurwma.viewmodel.EShareApplicationViewModel
import java.util.UUID

class CzurWMAApplication : MultiDexApplication() {
    var currentActivity: Activity? = null

    /**
     * The factory is not tied to any ViewModelStore, so getEshareViewModel returns one shared
     * instance.
     */
    private val applicationViewModel by lazy {
        ViewModelProvider.AndroidViewModelFactory(this)
            .create(EShareApplicationViewModel::class.java)
    }
    fun getEshareViewModel(): EShareApplicationViewModel {
        return applicationViewModel
    }
    override fun onCreate() {
        super.onCreate()
        myApplication = this
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // This is set only on creation, so it is the last activity created, not the one
                // currently resumed.
                currentActivity = activity
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        //uuid不为空
        val uuid: String = UUID.randomUUID().toString()
        val firstPreferences = FirstPreferences.getInstance(this)
        // init must run before getInstance is read below.
        ESharePreferences.init(this)
        val storedUuid = ESharePreferences.getInstance().uuid
        // A fresh uuid is made on every start, but it is saved only when none is stored, so a
        // saved uuid stays the same across launches.
        if (storedUuid == null || storedUuid.isEmpty()) {
            ESharePreferences.getInstance().uuid = uuid
        }
        // initializeInit runs when the preferences object is null or isFirstEnterApp is false.
        if (firstPreferences == null || !firstPreferences.isFirstEnterApp) {
            initializeInit(this)
        }
    }

    companion object {
        var myApplication: CzurWMAApplication? = null
    }
}
