/*
 * Supplies preference access as a function by returning ESharePreferences.getInstance() on each
 * invocation.
 */
package com.meldenix.czurwma.eshare

import com.meldenix.czurwma.preferences.ESharePreferences

internal object EShareActivityPreferenceProvider : () -> ESharePreferences {
    override fun invoke(): ESharePreferences {
        return ESharePreferences.getInstance()
    }
}
