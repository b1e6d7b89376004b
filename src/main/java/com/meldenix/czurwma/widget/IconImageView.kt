/*
 * Shows a file-type icon. getIconRes maps a FileEntity's fileType string to a mipmap, and for
 * "ROOT" entries getRootIcon chooses by belongTo instead. The view starts with the "LOAD_INIT"
 * icon on a transparent background, and changeIconByEntity swaps in the icon for a given entity.
 */
package com.meldenix.czurwma.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.meldenix.czurwma.R
import com.meldenix.czurwma.myentity.FileBrowserEntity

/**
 * 根据文件类型显示对应图标的ImageView
 */
class IconImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // 使用软件绘制图层
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        setImageResource(getIconRes(FileBrowserEntity.FileEntity(fileType = "LOAD_INIT")))
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * 核心逻辑：根据文件类型返回对应的资源 ID
     */
    private fun getIconRes(item: FileBrowserEntity.FileEntity): Int {
        // Matching is exact and case-sensitive, e.g. "pdf" falls to the else branch and shows the
        // other icon; "MEET_RECORD" and "AUDIO" share one icon.
        return when (item.fileType) {
            "MEET_RECORD" -> R.mipmap.file_icon_audio
            "LOAD_INIT" -> R.mipmap.file_icon_other
            "APK" -> R.mipmap.file_icon_apk
            "DOC" -> R.mipmap.file_icon_word
            "PDF" -> R.mipmap.file_icon_pdf
            "PPT" -> R.mipmap.file_icon_ppt
            "ZIP" -> R.mipmap.file_icon_zip
            "ROOT" -> getRootIcon(item.belongTo)
            "AUDIO" -> R.mipmap.file_icon_audio
            "EXCEL" -> R.mipmap.file_icon_excel
            "IMAGE" -> R.mipmap.file_icon_pic
            "OTHER" -> R.mipmap.file_icon_other
            "VIDEO" -> R.mipmap.file_icon_video
            "DOCUMENT" -> R.mipmap.file_icon_txt
            "FOLDER" -> R.mipmap.file_icon_folder
            else -> R.mipmap.file_icon_other
        }
    }

    // 辅助函数：处理根目录下的归属
    private fun getRootIcon(belongTo: String?): Int {
        // A null or unlisted belongTo gives ic_other_files.
        return when (belongTo) {
            "Root-Picture" -> R.mipmap.ic_photo_files
            "Root-Local" -> R.mipmap.icon_root_local
            "Root-Share" -> R.mipmap.icon_root_share
            "Root-Meeting" -> R.mipmap.ic_metting_record_files
            "Root-Download" -> R.mipmap.icon_root_download
            else -> R.mipmap.ic_other_files
        }
    }

    /**
     * 根据文件实体更新图标
     */
    fun changeIconByEntity(fileEntity: FileBrowserEntity.FileEntity) {
        setImageResource(getIconRes(fileEntity))
    }
}
