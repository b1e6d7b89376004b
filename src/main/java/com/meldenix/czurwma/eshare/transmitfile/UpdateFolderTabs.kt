/*
 * Shows the tab history in the tab row, sets the screen title from the last tab's name and scrolls
 * to that tab. The history must not be empty, or the index becomes -1 and the code throws.
 */
package com.meldenix.czurwma.eshare.transmitfile

/**
 *  更新文件夹分类的Tab
 */
fun updateFolderTabs(activity: TransmitChildFileBrowserActivity) {
    //更新tab列表、标题，并滚动到最后一个tab
    activity.run {
        transmitFileBrowserTabAdapter.setData(fileTabHistoryList)
        userTitle.text = fileTabHistoryList[fileTabHistoryList.size - 1].name
        fileBrowserTabRv.smoothScrollToPosition(fileTabHistoryList.size - 1)
    }
}
