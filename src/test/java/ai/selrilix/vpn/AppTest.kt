package ai.selrilix.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.shadowsocks.bg.RemoteConfig
import com.github.shadowsocks.database.ProfileManager
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import provider.ProviderServer

/** Runs each test against its own provider stand-in server, with the remote config pointed at it. */
abstract class AppTest {
    lateinit var server: ProviderServer
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, so no fixed port can clash; url() reads the
        // chosen one.
        server = ProviderServer(0)
        // RemoteConfig.url is global, so every test points it at its own server again.
        RemoteConfig.url = url("/config")
    }

    @After
    fun stop() {
        // Activities are closed first, while the server can still answer their requests.
        close()
        server.stop()
    }

    /** Closes every activity that the test opened. */
    fun close() = controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    fun url(path: String) = "http://127.0.0.1:${server.port()}$path"

    fun <T : AppCompatActivity> open(type: Class<T>): T =
            Robolectric.buildActivity(type).also { controllers += it }.setup().get()

    /** Stores profile 1 as a fetched config and a login would leave it. */
    fun login(username: String) {
        // Profile 1 exists only if the store was empty or a test stored it; the !! below depends
        // on that.
        ProfileManager.ensureNotEmpty()
        val profile = ProfileManager.getProfile(1L)!!
        profile.username = username
        profile.accountCheckUrl = url("/check")
        profile.expireCheckUrl = url("/expire")
        ProfileManager.updateProfile(profile)
    }

    /** Opens the main screen for a known account, connects, grants the VPN permission and waits for Connected. */
    fun connected(): MainActivity {
        // alice's expiry, 2027-01-31, is what the account check and /expire report.
        server.addAccount("alice", "2027-01-31")
        login("alice")
        val activity = open(MainActivity::class.java)
        activity.findViewById<View>(R.id.btnConnect).performClick()
        var consent: Intent? = null
        // Connecting asks for VPN permission. The consent intent it starts is kept and answered
        // with RESULT_OK.
        waitFor { shadowOf(activity).nextStartedActivity?.also { consent = it } != null }
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        waitFor { activity.findViewById<TextView>(R.id.txtStatus).text == "Connected" }
        return activity
    }
}

/** Runs the main thread's tasks until [done], waiting for background work in between. */
fun waitFor(done: () -> Boolean) {
    // This gives up after 10 s with an IllegalStateException saying "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs the queued main-thread tasks, including callbacks that background threads posted.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause lets background threads, such as HTTP requests, make progress before the next
        // check.
        Thread.sleep(20)
    }
}
