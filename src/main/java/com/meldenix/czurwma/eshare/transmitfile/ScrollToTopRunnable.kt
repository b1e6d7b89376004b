/*
 * A Runnable that scrolls the file list back to its first position.
 */
package com.meldenix.czurwma.eshare.transmitfile

/**
 * 回到顶部
 */
class ScrollToTopRunnable(private val activity: TransmitChildFileBrowserActivity) : Runnable {
    override fun run() {
        activity.fileBrowserRv.scrollToPosition(0)
    }
}
