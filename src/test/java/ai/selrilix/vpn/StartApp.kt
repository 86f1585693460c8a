package ai.selrilix.vpn

import android.app.Activity
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as its host does: the manifest's launcher activity, against the provider server on
 * this machine. Run by the README's start command only, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity comes from the manifest. The !! fails if no launcher activity is
        // declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // Built with the launch intent, as the system would start it.
        val status = Robolectric.buildActivity(launcher, launch).setup().get().findViewById<TextView>(R.id.txtStatus)
        try {
            // This ends once the config fetch has succeeded or failed, and times out after 10 s
            // otherwise.
            waitFor { status.text != "Fetching VPN Setting..." }
        } finally {
            // In finally, so the status is printed even when the wait times out.
            println("Login screen status: ${status.text}")
        }
    }
}
