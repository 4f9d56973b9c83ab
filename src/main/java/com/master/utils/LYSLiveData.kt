/*
 * A MutableLiveData whose observe and observeForever overloads can register an observer
 * non-sticky, so it does not receive the value held before it registered, only later ones. This
 * works by reflection on LiveData's private fields. The stored version is set to -1 during
 * registration, so an immediate dispatch finds nothing newer, and is then restored. The new
 * observer's wrapper then gets its last-seen version set to the current one. A later setValue or
 * postValue raises the version above that, so only the new value is delivered.
 */
package com.master.utils

import android.util.Log
import androidx.annotation.NonNull
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.lang.reflect.Field

class LYSLiveData<T> : MutableLiveData<T> {

    constructor() : super()

    constructor(value: T) : super(value)

    //isSticky 为 false 时，不考虑当前是否有值，都保证无粘性
    fun observe(owner: LifecycleOwner, observer: Observer<in T>, isSticky: Boolean = false) {
        // version stays null when sticky; the !! below runs only in the non-sticky branch, where
        // it holds the real version.
        val version = if (isSticky) null else swapVersion(-1)
        observe(owner, observer)
        if (!isSticky) {
            swapVersion(version!!)
            // Restoring before syncing matters: the wrapper must record the real version, because
            // recording -1 would let the held value reach it on its next activation.
            this.syncChangedVersion(observer)
        }
    }

    //isSticky 为 false 时，不考虑当前是否有值，都保证无粘性
    fun observeForever(@NonNull observer: Observer<in T>, isSticky: Boolean = false) {
        val version = if (isSticky) null else swapVersion(-1)
        observeForever(observer)
        if (!isSticky) {
            swapVersion(version!!)
            this.syncChangedVersion(observer)
        }
    }

    /**
     * Sets LiveData's private mVersion and returns the one it replaces. While it is -1 (no value
     * yet), an observer that becomes active on registering gets no value dispatched.
     */
    private fun swapVersion(version: Int): Int {
        // mVersion is declared on LiveData, the superclass of MutableLiveData. Reflection failures
        // here are not caught and propagate to the caller.
        val mVersionField = MutableLiveData::class.java.superclass!!.getDeclaredField("mVersion")
        mVersionField.isAccessible = true
        return (mVersionField.get(this) as Int).also { mVersionField.set(this, version) }
    }

    @Suppress("UNCHECKED_CAST", "UNUSED_TYPEALIAS")
    private fun syncChangedVersion(observer: Observer<in T>)  {
        try {
            var mVersionField :Field? =
                MutableLiveData::class.java.superclass?.getDeclaredField("mVersion")
            mVersionField?.isAccessible = true
            // mVersionField.get()--> mCurrentVersion
            val mVersion = mVersionField?.get(this) ?: -1
            val mObserversField = MutableLiveData::class.java.superclass
                ?.getDeclaredField("mObservers") ?: return
            mObserversField.isAccessible = true
            // mObserversField.get(this)-> 获取mObservers对象
            val mObservers = mObserversField.get(this) as? SafeIterableMap<*, *>

            // get entry method
            val get = SafeIterableMap::class.java.getDeclaredMethod("get", Any::class.java)
            get.isAccessible = true
            // mObservers.get(observer)->获取Entry<K,V>
            val observerWrapperEntry = get.invoke(mObservers, observer)
            // SafeIterableMap.get returns the internal entry for the key, or null if the observer
            // is absent. Only the entry's value, the observer wrapper, is used.
            val observerWrapper = if (observerWrapperEntry is Map.Entry<*, *>) {
                observerWrapperEntry.value
            } else {
                null
            }
            //反射获取 ObserverWrapper 的父类
            val superClass = observerWrapper?.javaClass?.superclass
            //父类中得 mLastVersion
            var mLastVersionField: Field? = superClass?.getDeclaredField("mLastVersion")
            // mLastVersion is declared on ObserverWrapper, the superclass of the concrete wrapper
            // class, which is why the superclass is searched.
            mLastVersionField?.isAccessible = true
            mLastVersionField?.set(observerWrapper, mVersion)
        } catch (e: Exception) {
            // Any failure is only logged; the observer stays registered with its wrapper's
            // last-seen version unchanged.
            Log.e("LiveDataEventBus", e.toString())
        }
    }
}
