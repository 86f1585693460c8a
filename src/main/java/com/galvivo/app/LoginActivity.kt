/*
 * Collects a username and a device identifier, loads VPN settings from remote config into profile
 * id 1, and checks the account against a URL taken from that profile before opening MainActivity.
 * onCreate goes straight to MainActivity when the stored VPN status is "Connected"; otherwise it
 * starts a settings fetch and wires the button to connect(). connect() checks the network and the
 * username, gets deviceId through loadDeviceId (which may ask for READ_PHONE_STATE), then either
 * refreshes stale settings or starts CheckAccountTask with the username and identifier as query
 * parameters. The reply decides whether accountResult is stored and MainActivity opened. The
 * preference "lastConfigFetched", in epoch seconds, is shared by the fetch and connect paths and
 * limits refetching to once per five minutes.
 */
package com.galvivo.app

import ai.selrilix.vpn.App
import ai.selrilix.vpn.MainActivity
import ai.selrilix.vpn.PreferenceStore
import ai.selrilix.vpn.R

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.github.shadowsocks.bg.RemoteConfig
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager

import org.json.JSONObject

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

class LoginActivity : AppCompatActivity() {

    private lateinit var connectButton: Button
    private lateinit var usernameField: EditText
    private lateinit var statusText: TextView
    /**
     * Stays empty until loadDeviceId or the UUID fallback fills it; connect() and
     * onRequestPermissionsResult test for emptiness to choose the UUID path.
     */
    private var deviceId = ""
    private var configFetched = false
    private var fetchTime: Int = 0

    /**
     * Copies the "vpnSetting" JSON from RemoteConfig into profile 1 and renews the
     * lastConfigFetched stamp, unless the stamp is under five minutes old.
     */
    private fun fetchVpnSettings() {
        // Epoch seconds: with a stored stamp of 1000 and a current time of 1250, the difference of
        // 250 is at most 300, so the method returns without fetching.
        var currentEpoch = (System.currentTimeMillis() / 1000).toInt()
        if (currentEpoch - PreferenceStore.get().getLong("lastConfigFetched", 0) <= 5 * 60) { // withing 5 min no need to refetch
            return
        }
        showStatus("Fetching VPN Setting...");
        // The listener runs later, so this method returns before the profile has been updated.
        RemoteConfig.fetch(object : RemoteConfig.Listener {

            override fun onFetched(success: Boolean) {
                // ensureNotEmpty runs before getProfile(1L), and a fallback Profile() is given id
                // 1, so the update targets id 1 in both cases.
                ProfileManager.ensureNotEmpty()
                var profile = ProfileManager.getProfile(1L) ?: Profile()
                profile.id = 1L
                // On failure nothing is written and the stamp is not renewed, so the next call
                // fetches again.
                if (success) {
                    try {
                        var resp = RemoteConfig.getString("vpnSetting")
                        val vpnSetting: JSONObject = JSONObject(resp)
                        // The port arrives as a string and is trimmed before toInt. A missing key
                        // or a non-numeric value throws into the catch, and because updateProfile
                        // comes after every field, the profile stays unsaved.
                        profile.remotePort = vpnSetting.getString("port").trim().toInt()
                        profile.password = vpnSetting.getString("password").trim()
                        profile.method = vpnSetting.getString("encryption").trim()
                        profile.accountCheckUrl = vpnSetting.getString("authURL").trim()
                        profile.expireCheckUrl = vpnSetting.getString("expireDate").trim()
                        profile.ipv6 = vpnSetting.getBoolean("ipv6")
                        // udpdns is stored as the inverse of udp_relay, so a relay value of true
                        // stores false.
                        profile.udpdns = !vpnSetting.getBoolean("udp_relay")
                        profile.name = vpnSetting.getString("profileName")
                        ProfileManager.updateProfile(profile)
                        showStatus("VPN Setting Fetched!");
                        configFetched = true;
                        fetchTime = (System.currentTimeMillis() / 1000).toInt();
                        // Stored as a Long of seconds, which matches the reads in this method and
                        // in connect().
                        PreferenceStore.get().putLong("lastConfigFetched", (System.currentTimeMillis() / 1000));
                        connectButton.setText("Connect")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showStatus("Can you Fetch VPN Setting!");
                    }
                }
            }
        })
    }

    /**
     * Runs on each button press and resets the button text on every early exit. Only the
     * fresh-settings branch starts an account check.
     */
    private fun connect() {
        connectButton.setText("Connecting")
        if(!isNetworkAvailable()) {
            showStatus("Network is not available, please check!");
            connectButton.setText("Connect")
            return;
        }

        // Only an empty field is rejected. A field of spaces passes this check and is saved
        // trimmed to empty.
        if (usernameField.text.length == 0) {
            showStatus("Please enter username");
            connectButton.setText("Connect")
            return;
        }

        // Saved before the device-id step, so onCreate refills the field on the next launch even
        // if the login stops here.
        PreferenceStore.get().putString("LoginUsername", usernameField.text.toString().trim());

        // false means READ_PHONE_STATE is missing and a request or rationale dialog is on screen.
        // The user must press again after granting.
        if (!loadDeviceId(true)) {
            connectButton.setText("Connect")
        } else {
            if (deviceId.length == 0) {
                connectButton.setText("Connect")
                showStatus("Could not take device id, login with UUID");
                // Reuses a stored UUID if one exists, otherwise creates a random one, and stores
                // it so later logins send the same value.
                deviceId = PreferenceStore.get().getString("UUID", UUID.randomUUID().toString())
                PreferenceStore.get().putString("UUID", deviceId);
            }

            var currentEpoch = (System.currentTimeMillis() / 1000).toInt()
            // When settings are stale, this press only refreshes them and starts no
            // CheckAccountTask. A press within the next five minutes takes the else branch.
            if (currentEpoch - PreferenceStore.get().getLong("lastConfigFetched", 0) > 5 * 60) {
                // fetch again
                try {
                    fetchVpnSettings()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    showStatus( ex.localizedMessage);
                }
            } else {
                // The username and device id are written into profile 1 before the request, so
                // onPostExecute reads back the same profile.
                ProfileManager.ensureNotEmpty()
                val profile = ProfileManager.getProfile(1L) ?: Profile()
                profile.id = 1L
                profile.username = usernameField.text.toString().trim()
                profile.imei = deviceId
                try {
                    ProfileManager.updateProfile(profile)
                    // Both values are URL-encoded as UTF-8. For username "a b" and imei "123", the
                    // text appended to accountCheckUrl is ?username=a+b&imei=123.
                    val url = profile.accountCheckUrl + "?username=" + URLEncoder.encode(profile.username, "UTF-8") + "&imei=" + URLEncoder.encode(profile.imei, "UTF-8");
                    CheckAccountTask().execute(url)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Performs the account GET off the main thread and turns the plain-text reply into navigation
     * or a status message.
     */
    private inner class CheckAccountTask : AsyncTask<String, String, String?>() {

        override fun doInBackground(vararg parts: String): String? {
            // Views may only be touched on the main thread, so the background method posts this
            // update through runOnUiThread.
            runOnUiThread({
                statusText.setText("Checking Your Account");
            })
            // single() requires exactly one argument; connect() passes one URL.
            val url = parts.single()
            var output = ""
            var success = false
            var attempts = 0
            // retries up to three times, a second apart, until the request succeeds
            while(!success && attempts < 3){
                try {
                    val httpURLConnection = URL(url).openConnection() as HttpURLConnection
                    try {
                        httpURLConnection.setRequestMethod("GET")
                        httpURLConnection.setDoOutput(false)
                        // Reads the whole body as text. A status of 400 or above makes inputStream
                        // throw, which counts as a failed attempt.
                        output = BufferedReader(InputStreamReader(httpURLConnection.inputStream)).use { it.readText() }
                        success = true
                    } finally {
                        // Disconnects whether or not the read succeeded.
                        httpURLConnection.disconnect()
                    }
                } catch (ex: Exception) {
                    // The pre-increment counts this failure. After the third failure the sleep is
                    // skipped, so the loop ends without a final wait.
                    if (++attempts < 3) Thread.sleep(1000)
                }
            }
            // Returns an empty string when all attempts fail, which onPostExecute treats as no
            // reply.
            return output
        }

        /**
         * Runs on the main thread. The reply is split on commas: "correct, abc" stores "abc" as
         * accountResult and opens MainActivity.
         */
        override fun onPostExecute(result: String?) {
            if (result!!.length == 0) {
                statusText.setText("Never")
                connectButton.setText("Connect")
            } else {
                try {
                    val split = result.split(",")
                    ProfileManager.ensureNotEmpty()
                    val profile = ProfileManager.getProfile(1L) ?: Profile()
                    profile.id = 1L
                    // A reply of just "correct" throws at split[1]. The catch below absorbs it, so
                    // the profile is not saved and the screen does not change.
                    if (split[0].trim() == "correct") {
                        profile.accountResult = split[1].trim()
                        runOnUiThread({
                            val intent = Intent(baseContext, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        })
                    } else {
                        profile.accountResult = ""
                        // Any other reply is shown as the status text exactly as received.
                        statusText.setText(result);
                        connectButton.setText("Connect")
                    }
                    // Runs for both outcomes, so a failed check clears any earlier accountResult.
                    ProfileManager.updateProfile(profile)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
    fun showStatus(status: CharSequence) { statusText.setText(status) }

    /**
     * Returns true when the permission is already granted or the SDK is below M. Otherwise it
     * shows a rationale dialog or the system prompt and returns false; the answer arrives in
     * onRequestPermissionsResult under requestCode.
     */
    fun ensurePhonePermission(
        activity: Activity,
        requestCode: Int
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_PHONE_STATE
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                // The dialog cannot be cancelled, so its only exit is the positive button, whose
                // listener makes the same request.
                AlertDialog.Builder(activity)
                    .setTitle("Permission Request")
                    .setMessage("To backup data state to our sever, we need your device id for authenticate")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, PermissionDialogListener(activity, requestCode))
                    .show()
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                    requestCode
                )
            }
            return false
        }

        return true
    }

    /**
     * With force set to false the permission check is skipped, which onRequestPermissionsResult
     * uses after a grant. Returns false only when the permission is missing and a request has been
     * started.
     */
    fun loadDeviceId(force: Boolean): Boolean {
        if (!force || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // falls back from IMEI to ANDROID_ID, then Wi-Fi MAC, then a fixed value
            try {
                val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On devices reporting two phone slots, the IMEI of slot 0 is taken.
                    deviceId = if (telephonyManager.getPhoneCount() == 2)
                        telephonyManager.getImei(0)
                    else
                        telephonyManager.getImei()
                } else {
                    deviceId = telephonyManager.getDeviceId()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // Each later step runs only while deviceId is still empty.
                if (deviceId.length == 0) {
                    deviceId = Settings.Secure.getString(App.instance.getContentResolver(),
                        Settings.Secure.ANDROID_ID)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                if (deviceId.length == 0) {
                    val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val info = manager.connectionInfo
                    deviceId = info.macAddress
                    // Colons are removed, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
                    deviceId = deviceId.replace(":", "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                if (deviceId.length == 0) {
                    deviceId = "000"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        } else {
            ensurePhonePermission(this, LoginActivity.REQUEST_PHONE)
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        usernameField = findViewById(R.id.edUsername)
        statusText = findViewById(R.id.txtStatus)
        // finish() does not stop this method, so the fetch and view setup below still run after
        // the redirect.
        if(PreferenceStore.get().getString("VPNStatus", "") == "Connected") {
            val intent = Intent(baseContext, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        // connectButton is assigned below, and the fetch's success path sets its text, so the
        // callback must not arrive before this method completes.
        fetchVpnSettings()
        usernameField.setText(PreferenceStore.get().getString("LoginUsername", ""));
        connectButton = findViewById(R.id.btnConnect)
        connectButton.setOnClickListener {
            connect()
        }
    }

    /**
     * Only the first grant result is checked, since each request here asks for READ_PHONE_STATE
     * alone. It loads the id without rechecking the permission but does not resume connect(); the
     * user presses the button again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == LoginActivity.REQUEST_PHONE) {
                if (loadDeviceId(false)) {
                    if (deviceId.length == 0) {
                        showStatus("Could not take device id, login with UUID");
                        deviceId = PreferenceStore.get().getString("UUID", UUID.randomUUID().toString())
                        PreferenceStore.get().putString("UUID", deviceId);
                    }
                }
            }
        }
    }
    /**
     * Returns true for Wi-Fi, cellular or Ethernet on M and later, and for Wi-Fi or mobile on
     * earlier versions. A null manager, no active network or any other transport gives false.
     */
    fun isNetworkAvailable(): Boolean {
        val conman = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val actNw = conman?.getNetworkCapabilities(conman.activeNetwork)

            // run is inline, so each return inside it exits isNetworkAvailable itself.
            return actNw?.run {
                if(actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
                if(actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true
                if(actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true
                return false
            } ?: return false
        } else {
            return conman?.getActiveNetworkInfo()?.run {
                if(type == ConnectivityManager.TYPE_WIFI) return true
                if(type == ConnectivityManager.TYPE_MOBILE) return true
                return false
            } ?: return false
        }
    }

    companion object {
        /**
         * Passed with the permission request and matched in onRequestPermissionsResult.
         */
        const val REQUEST_PHONE = 1000
    }
}
