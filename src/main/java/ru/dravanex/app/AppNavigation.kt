package ru.dravanex.app

import android.app.Activity
import android.content.Intent

/**
 * Opens another screen of the app; every tab bar calls it.
 */
object AppNavigation {
    fun open(activity: Activity, target: Class<out Activity>) {
        activity.startActivity(Intent(activity, target))
    }
}
