/*
 * Keeps the chosen Device and a play flag for the view model's lifetime, and stores PIN codes in
 * upper case through ESharePreferences.
 */
package com.meldenix.czurwma.eshare

import androidx.lifecycle.ViewModel
import com.meldenix.czurwma.preferences.ESharePreferences
import com.eshare.api.bean.Device

class EShareViewModel : ViewModel() {

    var currentDevice: Device? = null

    var esharePlayStatus: Boolean = false

    /**
     * Resolved only on first access.
     */
    val esharePreferences: ESharePreferences by lazy { ESharePreferences.getInstance() }

    /**
     * 保存 Pin  code
     */
    fun savePinCode(inputCode: String) {
        // Input "ab12" is stored as "AB12".
        esharePreferences.setESharePinCode(inputCode.uppercase())
    }

    /**
     * Returns an empty string when no PIN is stored.
     */
    fun getPinCode() = esharePreferences.getESharePinCode() ?: ""

    fun savePinCode(ip: String, pinCode: String) {
        esharePreferences.setESharePinCode(ip, pinCode.uppercase())
    }

    override fun onCleared() {
        super.onCleared()
    }
}
