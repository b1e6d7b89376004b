package com.meldenix.czurwma.preferences

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirstPreferencesTest {

    // The start (J1) shows the privacy popup while this says first run, and skips it once the
    // user agreed: a stored false must read back as false, not as "unset".
    @Test
    fun firstRunFlagHoldsAgreementAcrossInstances() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(FirstPreferences(context, "FirstPreferences").isFirstEnterApp)
        FirstPreferences(context, "FirstPreferences").setIsFirstEnterApp(false)
        assertFalse(FirstPreferences(context, "FirstPreferences").isFirstEnterApp)
    }
}
