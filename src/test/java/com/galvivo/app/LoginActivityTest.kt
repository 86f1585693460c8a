/*
 * Drives the login screen through Robolectric: fetching the remote VPN setting into profile 1,
 * logging in through the account check, error messages, the five-minute refetch rule, the
 * phone-state permission flow and resuming a connected session. RemoteConfig points at the
 * per-test provider server set up in AppTest, or at a file. Tests poll txtStatus with waitFor
 * because fetches and checks finish on background threads and then post back to the main looper.
 * The server's /check accepts only accounts added with addAccount.
 */
package com.galvivo.app

import ai.selrilix.vpn.AppTest
import ai.selrilix.vpn.MainActivity
import ai.selrilix.vpn.PreferenceStore
import ai.selrilix.vpn.R
import ai.selrilix.vpn.waitFor
import android.Manifest
import android.app.Application
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.widget.EditText
import android.widget.TextView
import com.github.shadowsocks.bg.RemoteConfig
import com.github.shadowsocks.database.ProfileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTest() {
    /**
     * Fetched on each use so it is always the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun status(activity: LoginActivity) = activity.findViewById<TextView>(R.id.txtStatus).text.toString()

    /**
     * Opening starts a fetch, and "VPN Setting Fetched!" means profile 1 has been written.
     */
    private fun openFetched(): LoginActivity {
        val activity = open(LoginActivity::class.java)
        waitFor { status(activity) == "VPN Setting Fetched!" }
        return activity
    }

    private fun connectAs(activity: LoginActivity, username: String) {
        activity.findViewById<EditText>(R.id.edUsername).setText(username)
        activity.findViewById<TextView>(R.id.btnConnect).performClick()
    }

    /**
     * Pops the next started intent; false when nothing was started or it is not MainActivity.
     */
    private fun startedMain(activity: LoginActivity) =
            shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name

    @Test
    fun opening_fetches_the_vpn_setting_into_profile_1() {
        // RemoteConfig also reads file: URLs, so this fetch succeeds, and the failure must come
        // from the setting's port "none", which is not a number.
        val config = File.createTempFile("config", ".json").apply { deleteOnExit(); writeText("""{"vpnSetting": "{\"port\": \"none\"}"}""") }
        RemoteConfig.url = config.toURI().toString()
        val malformed = open(LoginActivity::class.java)
        waitFor { status(malformed) == "Can you Fetch VPN Setting!" }
        RemoteConfig.url = url("/config")
        openFetched()
        val profile = ProfileManager.getProfile(1L)!!
        // The expected values come from stubs/server/provider/vpnSetting.json, which /config
        // serves.
        assertEquals(8388, profile.remotePort)
        assertEquals("stand-in-password", profile.password)
        assertEquals("aes-256-gcm", profile.method)
        // authURL and expireDate, which /config appends to point at this server, land in these two
        // fields.
        assertEquals(url("/check"), profile.accountCheckUrl)
        assertEquals(url("/expire"), profile.expireCheckUrl)
        assertFalse(profile.ipv6)
        assertFalse(profile.udpdns)
        assertEquals("Stand-in server", profile.name)
        // lastConfigFetched is stored in seconds, as the backdating in the refetch test relies on.
        assertTrue(PreferenceStore.get().getLong("lastConfigFetched", 0) > 0)
    }

    @Test
    fun login_with_a_known_account_opens_the_main_screen() {
        server.addAccount("alice", "2027-01-31")
        // The permission is granted up front so no request interrupts the login, and the fake IMEI
        // must reach profile 1.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("356938035643809")
        val activity = openFetched()
        connectAs(activity, "alice")
        waitFor { startedMain(activity) }
        assertTrue(activity.isFinishing)
        val profile = ProfileManager.getProfile(1L)!!
        assertEquals("alice", profile.username)
        assertEquals("356938035643809", profile.imei)
        // The part after "correct," in the server's reply.
        assertEquals("2027-01-31", profile.accountResult)
    }

    @Test
    fun login_errors_are_shown() {
        val activity = openFetched()
        // An empty username is rejected at once, before any request, so no wait is needed.
        connectAs(activity, "")
        assertEquals("Please enter username", status(activity))

        // Granting the permission first lets the account check go out instead of a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        connectAs(activity, "mallory")
        waitFor { status(activity) == "Account not found" }
        assertNull(shadowOf(activity).nextStartedActivity)
        // A refused check leaves accountResult empty.
        assertEquals("", ProfileManager.getProfile(1L)!!.accountResult)

        // A blank check URL is expected to give the status Never and restore the button's Connect
        // label.
        ProfileManager.updateProfile(ProfileManager.getProfile(1L)!!.apply { accountCheckUrl = "" })
        connectAs(activity, "alice")
        waitFor { status(activity) == "Never" }
        assertEquals("Connect", activity.findViewById<TextView>(R.id.btnConnect).text.toString())

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // With no capabilities for the active network, the message is shown at once, with no wait.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        connectAs(activity, "alice")
        assertEquals("Network is not available, please check!", status(activity))
    }

    @Test
    fun settings_are_fetched_again_only_after_five_minutes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        openFetched()
        // With the server stopped, a fresh open within five minutes must not fetch, so the status
        // stays empty.
        server.stop()
        val again = open(LoginActivity::class.java)
        assertEquals("", status(again))

        // Backdates the last fetch to 301 seconds ago, one past the five-minute limit.
        PreferenceStore.get().putLong("lastConfigFetched", System.currentTimeMillis() / 1000 - 5 * 60 - 1)
        // Creates a new server on a new port and points RemoteConfig at it.
        startServer()
        connectAs(again, "alice")
        // A connect attempt with a stale setting starts a refetch, and its status is shown
        // straight away.
        assertEquals("Fetching VPN Setting...", status(again))
        waitFor { status(again) == "VPN Setting Fetched!" }
        // url() now uses the new server's port, so profile 1 must hold the refetched URLs.
        assertEquals(url("/check"), ProfileManager.getProfile(1L)!!.accountCheckUrl)
    }

    @Test
    fun phone_permission_is_asked_with_or_without_a_rationale_then_the_id_is_loaded() {
        server.addAccount("alice", "2027-01-31")
        val activity = openFetched()
        connectAs(activity, "alice")
        // Without a rationale the permission is requested directly and no dialog is shown.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With a rationale flagged, exactly one dialog comes first, and its positive button makes
        // the request with REQUEST_PHONE.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        connectAs(activity, "alice")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(LoginActivity.REQUEST_PHONE, request.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("356938035643809")
        // Robolectric does not call back after a permission request, so the test delivers the
        // granted result itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        connectAs(activity, "alice")
        waitFor { startedMain(activity) }
        // After the grant the IMEI is read into profile 1 during login.
        assertEquals("356938035643809", ProfileManager.getProfile(1L)!!.imei)
    }

    @Test
    fun a_connected_session_resumes_on_the_main_screen() {
        // connected() leaves the core Connected.
        connected()
        val activity = open(LoginActivity::class.java)
        // Checked without waiting, so the forward to the main screen happens while the screen is
        // being set up.
        assertTrue(startedMain(activity))
        assertTrue(activity.isFinishing)
    }
}
