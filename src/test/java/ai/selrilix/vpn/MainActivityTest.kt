package ai.selrilix.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.galvivo.app.LoginActivity
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.ServiceState
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import android.os.Looper

/**
 * Robolectric gives each test a fresh application, so App.onCreate runs Core.init again and the
 * preferences start empty.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /**
     * toString lets the result equal String literals, whatever CharSequence the TextView holds.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * A key-down event with Ctrl held, as onKeyShortcut receives it; down time, event time and
     * repeat count are all zero.
     */
    private fun ctrl(keyCode: Int) = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON)

    /**
     * Pops the next started intent from Robolectric's queue, so a second call gives the following
     * one, or null.
     */
    private fun startedIntent(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun opening_shows_the_expiry_date_or_cant_check() {
        // The server's /check and /expire accept alice with expiry 2027-01-31, and login points
        // profile 1 at them.
        server.addAccount("alice", "2027-01-31")
        login("alice")
        val activity = open(MainActivity::class.java)
        // The expiry arrives over HTTP, so poll until the label shows it.
        waitFor { activity.text(R.id.tvExpired) == "Expire Date : 2027-01-31" }
        // Destroys the first screen before the next one is opened.
        close()

        // nobody was never added, so /expire replies with an empty body and the label is expected
        // to read Can't Check.
        login("nobody")
        val unknown = open(MainActivity::class.java)
        waitFor { unknown.text(R.id.tvExpired) == "Can't Check" }
        close()

        // With both URLs blank neither check can reach the server; a connect attempt is then
        // expected to leave Can't Check and a Never status.
        ProfileManager.updateProfile(ProfileManager.getProfile(1L)!!.apply { accountCheckUrl = ""; expireCheckUrl = "" })
        val unreachable = open(MainActivity::class.java)
        unreachable.click(R.id.btnConnect)
        waitFor { unreachable.text(R.id.tvExpired) == "Can't Check" && unreachable.text(R.id.txtStatus) == "Never" }
    }

    @Test
    fun connect_checks_the_account_then_starts_the_vpn() {
        // connected() has already passed the account check and the VPN consent and waited for
        // Connected.
        val activity = connected()
        // The hidden connect button keeps its Connecting label; only btnDisconnect is shown.
        assertEquals(activity.getString(R.string.connecting), activity.text(R.id.btnConnect))
        assertFalse(activity.shown(R.id.btnConnect))
        assertTrue(activity.shown(R.id.btnDisconnect))
        assertTrue(activity.shown(R.id.sessionView))
        // VPNStatus holds the last action tracked under that category.
        assertEquals("Connected", PreferenceStore.get().getString("VPNStatus", ""))
        // The server replied "correct,2027-01-31", and only the part after the comma is kept on
        // profile 1.
        assertEquals("2027-01-31", com.github.shadowsocks.database.ProfileManager.getProfile(1L)!!.accountResult)
    }

    @Test
    fun a_refused_account_returns_to_login() {
        // mallory is not on the server, so /check replies "Account not found".
        login("mallory")
        val activity = open(MainActivity::class.java)
        activity.click(R.id.btnConnect)
        waitFor { activity.isFinishing }
        // The refusal must start the login screen and finish this one.
        assertEquals(LoginActivity::class.java.name, startedIntent(activity).component!!.className)
        assertFalse(activity.shown(R.id.sessionView))
    }

    @Test
    fun refused_vpn_permission_and_service_errors_are_shown() {
        // alice is logged in but not added to the server; Ctrl+G is still expected to reach the
        // VPN permission request.
        login("alice")
        val activity = open(MainActivity::class.java)
        assertTrue(activity.onKeyShortcut(KeyEvent.KEYCODE_G, ctrl(KeyEvent.KEYCODE_G)))
        val request = startedIntent(activity)
        // Cancelling the consent must leave the denial text in txtStatus.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.vpn_permission_denied), activity.text(R.id.txtStatus))

        activity.stateChanged(ServiceState.Stopped, null, "tunnel failed")
        assertEquals(activity.getString(R.string.vpn_error, "tunnel failed"), activity.text(R.id.txtStatus))
    }

    @Test
    fun disconnect_stops_the_vpn() {
        val activity = connected()
        activity.click(R.id.btnDisconnect)
        // Stopping and Stopped arrive through posted callbacks, so poll until the connect button
        // is back.
        waitFor { activity.shown(R.id.btnConnect) }
        assertEquals("", activity.text(R.id.txtStatus))
        assertEquals("Connect", activity.text(R.id.btnConnect))
        assertFalse(activity.shown(R.id.sessionView))
        assertFalse(activity.shown(R.id.btnDisconnect))
        assertEquals("Disconnected", PreferenceStore.get().getString("VPNStatus", ""))
    }

    @Test
    fun session_figures_are_reported_and_shown() {
        // Counts live threads named "timer"; the count must return to its earlier value once the
        // screen is closed, so the session's timer thread ends with it.
        fun timers() = Thread.getAllStackTraces().keys.count { it.name == "timer" && it.isAlive }
        val before = timers()
        val activity = connected()
        // Advances the main looper's clock by one second so that delayed tasks become due.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // The upload total must first read as zero bytes, formatted by the same Formatter the
        // screen uses.
        assertEquals(Formatter.formatFileSize(activity, 0), activity.text(R.id.valtxTotal))
        // The elapsed time must be below ten seconds, from 00:00 to 00:09, e.g. 00:01.
        waitFor { activity.text(R.id.connectedTime).matches(Regex("00:0\\d")) }

        // 5_000_000_000 is above Int.MAX_VALUE, so this also shows the total is not narrowed on
        // its way to the label.
        activity.trafficUpdated(1L, TrafficStats(2_000, 3_000_000, 40_000_000, 5_000_000_000))
        assertEquals(Formatter.formatFileSize(activity, 2_000), activity.text(R.id.valtxRate))
        assertEquals(Formatter.formatFileSize(activity, 3_000_000), activity.text(R.id.valrxRate))
        assertEquals(Formatter.formatFileSize(activity, 40_000_000), activity.text(R.id.valtxTotal))
        assertEquals(Formatter.formatFileSize(activity, 5_000_000_000), activity.text(R.id.valrxTotal))
        close()
        // Waits for the timer thread to end after close.
        waitFor { timers() == before }
    }

    @Test
    fun exit_disconnects_and_returns_to_login() {
        val activity = connected()
        activity.click(R.id.exitApp)
        // The disconnect is posted, so poll until the disconnect button hides.
        waitFor { !activity.shown(R.id.btnDisconnect) }
        assertEquals(LoginActivity::class.java.name, startedIntent(activity).component!!.className)
        // Exit must also finish this screen, besides starting the login screen.
        assertTrue(activity.isFinishing)
        assertEquals("Disconnected", PreferenceStore.get().getString("VPNStatus", ""))
    }

    @Test
    fun app_icons_launch_the_installed_app_or_its_store_page() {
        login("alice")
        val activity = open(MainActivity::class.java)
        val packageManager = shadowOf(activity.packageManager)
        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        // Registering a launcher activity makes the package look installed, so the click must
        // launch that component.
        packageManager.addActivityIfNotPresent(whatsApp)
        packageManager.addIntentFilterForActivity(whatsApp,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.click(R.id.wa)
        assertEquals(whatsApp, startedIntent(activity).component)

        for ((icon, app) in listOf(R.id.fb to "com.facebook.orca", R.id.yt to "com.google.android.youtube",
                R.id.imo to "com.imo.android.imous")) {
            activity.click(icon)
            val store = startedIntent(activity)
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("market://details?id=$app", store.dataString)
        }
    }

    @Test
    fun keys_go_home_connect_and_consume_ctrl_t() {
        login("alice")
        val activity = open(MainActivity::class.java)
        // Back is consumed and sends the user to the home screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(startedIntent(activity).hasCategory(Intent.CATEGORY_HOME))

        assertTrue(activity.onKeyShortcut(KeyEvent.KEYCODE_T, ctrl(KeyEvent.KEYCODE_T)))
        // Ctrl+T is consumed, while another Ctrl shortcut such as Ctrl+X is not handled.
        assertFalse(activity.onKeyShortcut(KeyEvent.KEYCODE_X, ctrl(KeyEvent.KEYCODE_X)))
        assertTrue(activity.onKeyShortcut(KeyEvent.KEYCODE_G, ctrl(KeyEvent.KEYCODE_G)))
        // Granting the consent that Ctrl+G requested lets the connection reach Connected.
        shadowOf(activity).receiveResult(startedIntent(activity), Activity.RESULT_OK, null)
        waitFor { activity.text(R.id.txtStatus) == "Connected" }
    }

    @Test
    fun a_service_mode_change_or_binder_death_reconnects_the_service() {
        val activity = connected()
        val status = activity.findViewById<TextView>(R.id.txtStatus)
        // Clears the label so that Connected has to be set again.
        status.text = ""
        // Putting serviceMode notifies the listeners registered on publicStore, and the screen is
        // expected to reconnect.
        DataStore.publicStore.putString("serviceMode", "proxy")
        waitFor { status.text == "Connected" }

        status.text = ""
        activity.onBinderDied()
        waitFor { status.text == "Connected" }
    }
}
