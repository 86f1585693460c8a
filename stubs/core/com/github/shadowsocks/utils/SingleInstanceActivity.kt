// Stand-in for the VPN core's guard against a second live instance of an activity.
package com.github.shadowsocks.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

object SingleInstanceActivity {
    private val live = mutableSetOf<Class<*>>()

    /** Registers [activity] until it is destroyed; null, and [activity] finished, while another instance lives. */
    fun register(activity: ComponentActivity): Unit? {
        if (!live.add(activity.javaClass)) {
            activity.finish()
            return null
        }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) live.remove(activity.javaClass)
        })
        return Unit
    }
}
