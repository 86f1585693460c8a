package ai.selrilix.vpn.analytics

import ai.selrilix.vpn.PreferenceStore
import android.util.Log

/**
 * Records app events. The analytics back end is not part of this app: an event is logged, and the
 * last action of each category is kept under the category's name (LoginActivity reads "VPNStatus").
 */
object EventTracker {

    fun getInstance() = this

    fun track(category: String, action: String) {
        Log.i("EventTracker", "$category: $action")
        // This overwrites the category's earlier action, so only the latest one is kept, for
        // example under "VPNStatus".
        PreferenceStore.get().putString(category, action)
    }
}
