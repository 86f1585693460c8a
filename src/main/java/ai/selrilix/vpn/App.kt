/*
 * Publishes the application instance for static access, then initialises the VPN core with it.
 */
package ai.selrilix.vpn

import android.app.Application
import com.github.shadowsocks.Core

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Core.init(this)
    }

    companion object {
        lateinit var instance: App
    }
}
