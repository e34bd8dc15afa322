/*
 * Checks under Robolectric that the launcher intent opens MainActivity, that once set up its
 * service badge reads "● LOGIN", and that it goes straight on to start LoginActivity.
 */
package ru.dravanex.app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsLoginBadgeAndOpensSignIn() {
        Backend.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("● LOGIN", activity.findViewById<TextView>(R.id.serviceBadge).text.toString())
        // nextStartedActivity is null when the activity started nothing, so the !! fails the test
        // in that case too.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
