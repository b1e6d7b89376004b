/*
 * A MutableLiveData that drops the previous owner's observers whenever a new observe call is made,
 * and that posts a value when a direct set fails.
 */
package com.meldenix.czurwma.livedatabus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.lang.ref.WeakReference

open class SafeMutableLiveData<T>: MutableLiveData<T> {

    constructor(): super()

    private var weakLifecycleOwner: WeakReference<LifecycleOwner>? = null

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Because of this, even the same owner observing again replaces its own earlier observers.
        // An owner that has already been collected is skipped.
        weakLifecycleOwner?.get()?.let { lastOwner -> removeObservers(lastOwner) }
        weakLifecycleOwner = WeakReference(owner)
        super.observe(owner, observer)
    }

    override fun setValue(value: T) {
        // setValue throws when it is called off the main thread. The value is then posted and
        // delivered later on the main thread.
        try {
            super.setValue(value)
        } catch (e: Exception) {
            super.postValue(value)
        }
    }
}
