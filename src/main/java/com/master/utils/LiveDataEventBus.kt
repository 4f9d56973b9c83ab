package com.master.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * Numbered channels, one LYSLiveData each: 0 chosen server, 1 update, 2 banned, 3 retry connect.
 * Observers are not sticky: a value set before register is not delivered.
 */
object LiveDataEventBus {
    /**
     * Channels are created on first use by either register or set/post, so the two sides may come
     * in any order.
     */
    private val channels = HashMap<Int, LYSLiveData<Any>>()

    /**
     * The lock is needed because postValue may be called off the main thread and could otherwise
     * race channel creation.
     */
    private fun channel(id: Int) = synchronized(channels) { channels.getOrPut(id) { LYSLiveData() } }

    @Suppress("UNCHECKED_CAST")
    fun <T> register(owner: LifecycleOwner, observer: Observer<T>, channel: Int) {
        // The cast is unchecked. If a channel carries a type other than T, the failure shows up
        // when the value is delivered, not when registering.
        channel(channel).observe(owner, observer as Observer<in Any>, false)
    }

    /**
     * Main thread only.
     */
    fun setValue(channel: Int, value: Any) {
        channel(channel).value = value
    }

    fun postValue(channel: Int, value: Any) {
        channel(channel).postValue(value)
    }
}
