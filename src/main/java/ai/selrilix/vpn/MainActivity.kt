/*
 * Runs a single screen that starts and stops a Shadowsocks VPN service, shows the service's state
 * and traffic counters, and checks the user's account and expiry against URLs stored in profile 1.
 * Every service callback from connection (onServiceConnected, stateChanged, onServiceDisconnected)
 * goes through updateState, which swaps the connect and disconnect buttons and shows or hides the
 * session panel. The connect button does not start the VPN itself: AccountChecker fetches the
 * account URL on a worker thread, and only a reply whose first comma field is "correct" reaches
 * connect(). Any other reply sends the user to LoginActivity. onCreate also starts ExpireChecker
 * and a one-second timer for the elapsed-time label, and onDestroy undoes the listener
 * registration, the binding, the pending handler messages and the timer.
 */
package ai.selrilix.vpn

import ai.selrilix.vpn.analytics.EventTracker
import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceDataStore
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.ServiceState
import com.github.shadowsocks.bg.ServiceState.Connected
import com.github.shadowsocks.bg.ServiceState.Connecting
import com.github.shadowsocks.bg.ServiceState.Idle
import com.github.shadowsocks.bg.ServiceState.Stopped
import com.github.shadowsocks.bg.ServiceState.Stopping
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.ServiceCallbacks
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.galvivo.app.LoginActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import kotlin.concurrent.timer

/**
 * Implements the stats listener and the service callbacks so that connection can report traffic
 * and state changes straight into this activity.
 */
class MainActivity : AppCompatActivity(), ShadowsocksConnection.ServiceStatsListener, ServiceCallbacks {

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. It is
     * shared with connection and used to defer rebinding.
     */
    private val handler = Handler()
    private val connection = ShadowsocksConnection(handler, true)

    /**
     * Last state reported by the service. disconnect() consults canStop on it, and updateState
     * switches the UI on it by identity.
     */
    private var state = Idle

    private lateinit var statusView: TextView
    private lateinit var connectButton: Button
    private lateinit var disconnectButton: Button
    private lateinit var expiredView: TextView
    private lateinit var exitView: TextView
    private lateinit var sessionView: LinearLayout
    private lateinit var totalTxView: TextView
    private lateinit var totalRxView: TextView
    private lateinit var rateTxView: TextView
    private lateinit var rateRxView: TextView
    private lateinit var connectedTimeView: TextView
    /**
     * Seconds since the epoch, truncated to Int, taken each time startVpnService runs. It stays 0
     * until then.
     */
    private var connectStartTime: Int = 0
    private var connectedTimer: Timer? = null
    private lateinit var fbIcon: ImageView
    private lateinit var waIcon: ImageView
    private lateinit var ytIcon: ImageView
    private lateinit var imoIcon: ImageView

    fun showStatus(status: CharSequence) {
        statusView.text = status
    }

    // attempt to connect to the vpn service
    private fun connect() {
        startVpnService()
    }

    private fun disconnect() {
        // The service is stopped only when the current state allows it, but the "Disconnected"
        // event is tracked either way.
        if (state.canStop) Core.stopService()
        EventTracker.getInstance().track("VPNStatus", "Disconnected")
    }

    private fun startVpnService() {
        connectStartTime = (System.currentTimeMillis()/1000).toInt()
        val mode = DataStore.serviceMode
        if (mode == "vpn") {
            // prepare returns an intent only when the user still has to grant VPN consent. A null
            // result calls onActivityResult directly with RESULT_OK, so both paths meet at the
            // same request-code-0x1 branch that starts the service.
            VpnService.prepare(this)?.also {
                startActivityForResult(it, 0x1)
            } ?: onActivityResult(0x1, RESULT_OK, null)
        } else {
            // Any mode other than "vpn" starts the service without asking for VPN consent.
            Core.startService()
        }
    }

    private fun updateConnectedTime() {
        var now = (System.currentTimeMillis()/1000).toInt()
        // For example, with a start time of 1000 and now at 1125, the difference is 125, giving 2
        // minutes and 5 seconds and the label "02:05". Minutes are not wrapped into hours, so 3700
        // seconds shows "61:40".
        var connectTime = (now - connectStartTime) / 60
        var seconds = (now - connectStartTime) % 60
        var connectedTime = String.format("%02d", connectTime)+":"+String.format("%02d", seconds)

        connectedTimeView.text = connectedTime
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = when (requestCode) {
        // A denied consent only shows a status message; state is not changed and no service is
        // started.
        0x1 -> if (resultCode == RESULT_OK) Core.startService() else showStatus(getString(R.string.vpn_permission_denied))
        else -> super.onActivityResult(requestCode, resultCode, data)
    }

    private fun launchPackage(pkg: String) {
        val packageManager = applicationContext.packageManager

        try {
            // Returns null when the package has no launchable activity, for example when it is not
            // installed.
            var intent = packageManager.getLaunchIntentForPackage(pkg)
            if (intent == null) {
                try {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.data = Uri.parse("market://details?id="+pkg)
                    applicationContext.startActivity(intent)
                    return
                }
                catch (e: ActivityNotFoundException) {
                    return
                }
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            applicationContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun updateState(state: ServiceState,
                            msg: String? = null,
                            animate: Boolean = false) {
        // When there is an error message it is shown first. Later branches may overwrite it:
        // Connected always does, and Stopped does only when msg is null.
        msg?.apply { showStatus(getString(R.string.vpn_error, msg)) }
        this.state = state
        // Every state change is passed to the shared companion listener, if one is set.
        stateListener?.invoke(state)
        // Idle and Stopping match no branch, so the buttons and the session panel keep whatever
        // the last handled state set.
        if (this.state === Connected) {
            statusView.text = "Connected"
            connectButton.visibility = View.GONE
            disconnectButton.visibility = View.VISIBLE
            sessionView.visibility = View.VISIBLE
            EventTracker.getInstance().track("VPNStatus", "Connected")
        } else if (this.state === Stopped) {
            if (msg == null) statusView.text = ""
            sessionView.visibility = View.GONE
            EventTracker.getInstance().track("VPNStatus", "Disconnected")
            connectButton.setText(R.string.connect)
            connectButton.visibility = View.VISIBLE
            disconnectButton.visibility = View.GONE
        } else if (this.state === Connecting) {
            connectButton.setText(R.string.connecting)
            connectButton.visibility = View.VISIBLE
            disconnectButton.visibility = View.GONE
            sessionView.visibility = View.GONE
            EventTracker.getInstance().track("VPNStatus", "Connecting")
        }
    }

    override fun onStart() {
        super.onStart()
        // Sets the connection's bandwidth timeout to 500 while the activity is started. onStop
        // sets it back to 0 before calling super.
        connection.bandwidthTimeout = 500
    }

    override fun onStop() {
        connection.bandwidthTimeout = 0
        super.onStop()
    }

    override fun trafficPersisted(profileId: Long) { }

    /**
     * All four values go through the same size formatter, so the rates are shown as plain byte
     * sizes with no per-second unit.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        totalTxView.text = Formatter.formatFileSize(baseContext, stats.txTotal)
        totalRxView.text = Formatter.formatFileSize(baseContext, stats.rxTotal)
        rateTxView.text = Formatter.formatFileSize(baseContext, stats.txRate)
        rateRxView.text = Formatter.formatFileSize(baseContext, stats.rxRate)
        when (state) {
            Stopping -> {
            }
            else -> {}
        }
    }

    override fun onServiceConnected(service: IShadowsocksService) = updateState(try {
        // The service reports its state as an index into ServiceState.values(). If the remote call
        // fails, the screen falls back to Idle.
        ServiceState.values()[service.getState()]
    } catch (e: RemoteException) {
        Idle
    })

    override fun onServiceDisconnected() = updateState(Idle)

    /**
     * Passes the service's message, so errors reported with a state change reach statusView.
     */
    override fun stateChanged(state: ServiceState, profileName: String?, msg: String?) = updateState(state, msg, true)

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            // Clean up stale connections if switching VPN service.
            "serviceMode" -> handler.post {
                // Posting defers the unbind and rebind to the handler's thread, after this change
                // callback has returned.
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }

    override fun onBinderDied() {
        // Dropping and re-binding produces a fresh onServiceConnected, which reloads the current
        // state from the new binder.
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        when {
            // Ctrl+G calls connect() directly, without the account check that the connect button
            // performs.
            keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> connect()
            // Ctrl+T is consumed without any action
            keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> { }
            else -> return false
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Pressing Back on the task root opens the home screen instead of finishing, so the
        // activity and its service binding stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)

            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null result from register ends onCreate before the layout, views, timer and binding
        // are set up.
        SingleInstanceActivity.register(this) ?: return
        setContentView(R.layout.activity)

        statusView = findViewById<TextView>(R.id.txtStatus)
        expiredView = findViewById<TextView>(R.id.tvExpired)
        totalTxView = findViewById<TextView>(R.id.valtxTotal)
        totalRxView = findViewById<TextView>(R.id.valrxTotal)
        rateTxView = findViewById<TextView>(R.id.valtxRate)
        rateRxView = findViewById<TextView>(R.id.valrxRate)
        connectedTimeView = findViewById<TextView>(R.id.connectedTime)
        sessionView = findViewById(R.id.sessionView)
        connectButton = findViewById<Button>(R.id.btnConnect)
        connectButton.setOnClickListener {
            ProfileManager.ensureNotEmpty()
            // Profile id 1 is the only profile this screen uses. If none is stored, a new Profile
            // is forced to id 1 so that updateProfile writes to that slot.
            val profile = ProfileManager.getProfile(1L) ?: Profile()
            profile.id = 1L
            try {
                ProfileManager.updateProfile(profile)
                // The profile fields are joined as-is into a query such as
                // base?username=u&imei=i&network=n.
                val checkUrl = profile.accountCheckUrl+"?username="+profile.username+"&imei="+profile.imei+"&network="+profile.network

                // The request runs on AsyncTask's worker thread, and the reply is handled in
                // onPostExecute on the main thread.
                AccountChecker().execute(checkUrl)
            }catch(e: Exception){
                e.printStackTrace()
            }
        }
        exitView = findViewById<TextView>(R.id.exitApp)
        exitView.setOnClickListener {
            // Exiting stops the service when possible, opens the login screen and closes this
            // activity.
            disconnect()
            val intent = Intent(baseContext, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        disconnectButton = findViewById<Button>(R.id.btnDisconnect)
        disconnectButton.setOnClickListener {
            disconnect()
        }

        // verify expiration date
        ProfileManager.ensureNotEmpty()
        val profile = ProfileManager.getProfile(1L) ?: Profile()
        profile.id = 1L
        // Only the username is sent for the expiry check. The reply fills expiredView.
        val expValidateUrl = profile.expireCheckUrl+"?username="+profile.username
        ExpireChecker().execute(expValidateUrl)
        // The timer runs on its own non-daemon thread from now on, with no initial delay and a
        // one-second period, whatever the connection state. The view is updated on the UI thread,
        // and the timer is cancelled in onDestroy.
        connectedTimer = timer("timer",false, 0,1000){
            runOnUiThread(Runnable(){ updateConnectedTime() })
        }

        fbIcon = findViewById<ImageView>(R.id.fb)
        fbIcon.setOnClickListener {
            launchPackage("com.facebook.orca")
        }
        waIcon = findViewById<ImageView>(R.id.wa)
        waIcon.setOnClickListener {
            launchPackage("com.whatsapp")
        }
        ytIcon = findViewById<ImageView>(R.id.yt)
        ytIcon.setOnClickListener {
            launchPackage("com.google.android.youtube")
        }
        imoIcon = findViewById<ImageView>(R.id.imo)
        imoIcon.setOnClickListener {
            launchPackage("com.imo.android.imous")
        }

        // Idle matches no branch in updateState, so this only records the state and notifies the
        // listener. The real state arrives once the service binds.
        updateState(Idle)

        connection.connect(this, this)
        // Registering makes a serviceMode change trigger the rebind in
        // onPreferenceDataStoreChanged. onDestroy unregisters it.
        DataStore.publicStore.registerChangeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        // Tells the platform backup service that the app's data has changed, so a backup can be
        // scheduled.
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
        connectedTimer?.cancel()
    }

    companion object {
        /**
         * Stored on the companion, so it is shared by all instances. It is invoked with ?. and
         * does nothing while null.
         */
        private var stateListener: ((ServiceState) -> Unit)? = null
    }

    /**
     * Fetches the account-check URL and, based on the reply, either connects or returns to the
     * login screen.
     */
    private inner class AccountChecker : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg parts: String?): String {
            // Status text can only be set on the main thread, so it is posted there from the
            // worker.
            runOnUiThread(Runnable() {
                statusView.text = "Checking Your Account"
            })
            val url = parts.first()
            var text = ""
            var done = false
            var attempts = 0
            // retry up to three times, a second apart, until the request succeeds
            do {
                try {
                    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        doOutput = false
                    }
                    try {
                        BufferedReader(InputStreamReader(connection.inputStream)).use {
                            text = it.readText()
                            it.close()
                        }
                        done = true
                    } finally {
                        connection.disconnect()
                    }
                } catch(e: Exception){
                    // Three failures in a row give two one-second pauses. The loop then ends with
                    // attempts at 3 and text still empty, because text is assigned only after a
                    // full read.
                    if (++attempts < 3) Thread.sleep(1000)
                }
            } while (!done && attempts < 3)

            return text
        }

        override fun onPostExecute(result: String?) {

            // An empty body, whether from three failed attempts or an empty reply, leaves the user
            // on this screen with "Never" shown.
            if (result!!.length == 0) {
                statusView.text = "Never"
            } else {
                try {
                    // A reply such as "correct, abc" splits into "correct" and " abc", and the
                    // trimmed "abc" is saved as accountResult. A bare "correct" has no second
                    // field, throws, and falls into the catch.
                    val split = result.split(",")


                    ProfileManager.ensureNotEmpty()
                    val profile = ProfileManager.getProfile(1L) ?: Profile()
                    profile.id = 1L
                    if (split[0].trim() == "correct") {
                        profile.accountResult = split[1].trim()
                        runOnUiThread(Runnable() {
                            connect()
                        })
                    } else {
                        profile.accountResult = ""
                        runOnUiThread(Runnable() {
                            val intent = Intent(baseContext, LoginActivity::class.java)
                            startActivity(intent)
                            finish()
                        })
                    }
                    // The profile is saved after either branch has already queued its action, so
                    // the stored accountResult reflects this reply.
                    ProfileManager.updateProfile(profile)
                } catch(e: Exception){
                    e.printStackTrace()
                    runOnUiThread(Runnable() {
                        val intent = Intent(baseContext, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    })
                }

            }
        }
    }

    /**
     * Fetches the expiry URL with the same retry loop as AccountChecker and shows the reply body,
     * unparsed, in expiredView.
     */
    private inner class ExpireChecker : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg parts: String?): String {
            runOnUiThread(Runnable() {
                expiredView.text = "Checking"
            })

            val url = parts.first()
            var text = ""
            var done = false
            var attempts = 0
            // retry up to three times, a second apart, until the request succeeds
            do {
                try {
                    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        doOutput = false
                    }
                    try {
                        BufferedReader(InputStreamReader(connection.inputStream)).use {
                            text = it.readText()
                            it.close()
                        }
                        done = true
                    } finally {
                        connection.disconnect()
                    }
                } catch(e: Exception){
                    if (++attempts < 3) Thread.sleep(1000)
                }
            } while (!done && attempts < 3)

            return text
        }

        override fun onPostExecute(result: String?) {

            if (result!!.length == 0) {
                // An empty result means all three attempts failed or the server returned nothing.
                expiredView.text = "Can't Check";
            } else {
                expiredView.text = "Expire Date : "+result
            }
        }
    }
}
