/*
 * Keeps the start button in step with the adapter's selection. Additions and removals are ignored,
 * and each change reads the selection list again to decide the button's state.
 */
package com.meldenix.czurwma.eshare.transmitfile

import android.content.Context

import androidx.appcompat.content.res.AppCompatResources

import com.meldenix.czurwma.R
import com.meldenix.czurwma.eshare.adapter.FileBrowserAdapter
import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.czurwma.utils.ListObserver

class SelectListObserver(
    private val activity: TransmitChildFileBrowserActivity
) : ListObserver<FileBrowserEntity.FileEntity> {
    override fun onAdd(element: FileBrowserEntity.FileEntity) {}
    override fun onRemove(element: FileBrowserEntity.FileEntity) {}
    override fun onChange(element: FileBrowserEntity.FileEntity) {
        // An empty selection disables the button and gives it the dark background; any selected
        // item enables it and gives it the colored background.
        if (activity.transmitFileBrowserAdapter.selectList.isEmpty()) {
            activity.startTv.isEnabled = false
            activity.startTv.background =
                AppCompatResources.getDrawable(activity, R.drawable.eshare_circle_dark_blue_6dp)
        } else {
            activity.startTv.isEnabled = true
            activity.startTv.background =
                AppCompatResources.getDrawable(activity, R.drawable.eshare_circle_color_blue_6dp)
        }
    }
}
