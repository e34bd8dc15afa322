package ru.dravanex.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (`mvn -q test -Dtest=Launch`, not a test): starts the backend stand-in with its
 * sample data, launches the manifest's launcher activity under Robolectric, the app's host here,
 * and prints what its screen shows and the activity that it starts.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        println("Backend stand-in: ${Backend.start().baseUrl}")
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        println("Screen: ${screen.name}")
        show(activity.window.decorView)
        println("Started: ${shadowOf(activity).nextStartedActivity?.component?.className}")
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
