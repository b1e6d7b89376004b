/*
 * Holds a file listing result made of a status code, a byte offset and an optional list of file
 * entries. Each entry carries file metadata together with local download state and chunk counters
 * kept as strings. Entries can cross Android component boundaries as Parcelables: writeToParcel
 * writes the fields and the Parcel constructor reads them back in the same fixed order.
 */
package com.meldenix.czurwma.myentity

import android.os.Parcel
import android.os.Parcelable
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.myenum.TransmitFileResultEnum

class FileBrowserEntity {

    /**
     * Starts as the code of TransmitFileResultEnum.CODE_9527 and keeps that value until it is
     * assigned.
     */
    var code = TransmitFileResultEnum.CODE_9527.code

    var byteStart: Long = 0

    /**
     * Stays null until a list is assigned, so callers must handle both null and empty.
     */
    var content: List<FileEntity>? = null

    /**
     * A new entry has id -1, resultEnumCode 200, status DOWNLOADING, zero progress and chunk
     * counters of "0", except totalChunkNumber, which starts at "1".
     */
    data class FileEntity(
        var id: Long = -1,

        var resultEnumCode: Long = 200,
        var absPath: String? = "",
        var fileType: String? = "",
        var name: String? = "",
        var lastModifyTime: Long = 0,
        var extension: String? = "",
        var belongTo: String? = "",
        var fileSize: Long = 0,
        var absPathWithSuffix: String? = "",
        var parentPath: String? = "",
        var pinyinName: String? = "",
        var dir: Boolean = false,
        var isSelected: Boolean = false,

        var status: UploadFileEnum = UploadFileEnum.DOWNLOADING, // 下载状态
        var progress: Float = 0.0f,                              // 下载的进度

        var localFilePath: String = "",  //文件在手机上保存本地存储的路径地址（包含文件名称和后缀名）
        var localFileParentPath: String = "",  //文件在手机上保存本地存储的路径地址，不包含文件名称和后缀名

        //用来统计下载了多少块文件
        var hasDownloadedChunkFilesSize: String = "0",
        //当前的文件块，下载的文件大小
        var currentChunkDownloadSize: String = "0",
        //当前的文件块，大小
        var currentChunkFileSize: String = "0",
        //当前文件块，第几块
        var currentChunkNumber: String = "0",
        //文件总体大小
        var allChunkFilesSize: String = "0",
        //文件目前分成了几块
        var totalChunkNumber: String = "1",


        // 文件服务器上原来缩略图的的数据Key
        var thumbImageDataKey: String = ""

    ) : Parcelable {

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a
         * field means changing both places. Status is rebuilt from its ordinal, which must be a
         * valid index into UploadFileEnum.values(). The trailing non-null strings use toString(),
         * so a null read becomes the text "null".
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte(),
            UploadFileEnum.values()[parcel.readInt()],
            parcel.readFloat(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(id)
            parcel.writeLong(resultEnumCode)
            parcel.writeString(absPath)
            parcel.writeString(fileType)
            parcel.writeString(name)
            parcel.writeLong(lastModifyTime)
            parcel.writeString(extension)
            parcel.writeString(belongTo)
            parcel.writeLong(fileSize)
            parcel.writeString(absPathWithSuffix)
            parcel.writeString(parentPath)
            parcel.writeString(pinyinName)
            // Booleans travel as one byte, 1 or 0, and any nonzero byte reads back as true.
            parcel.writeByte(if (dir) 1 else 0)
            parcel.writeByte(if (isSelected) 1 else 0)
            // Only the enum's position is stored, so the same UploadFileEnum ordering must be used
            // when reading.
            parcel.writeInt(status.ordinal)
            parcel.writeFloat(progress)
            parcel.writeString(localFilePath)
            parcel.writeString(localFileParentPath)
            parcel.writeString(hasDownloadedChunkFilesSize)
            parcel.writeString(currentChunkDownloadSize)
            parcel.writeString(currentChunkFileSize)
            parcel.writeString(currentChunkNumber)
            parcel.writeString(allChunkFilesSize)
            parcel.writeString(totalChunkNumber)
            parcel.writeString(thumbImageDataKey)
        }

        /**
         * Zero means the parcel carries no special objects such as file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android finds this companion by the name CREATOR to rebuild entries, and newArray
         * returns an array with every slot null.
         */
        companion object CREATOR : Parcelable.Creator<FileEntity> {
            override fun createFromParcel(parcel: Parcel): FileEntity {
                return FileEntity(parcel)
            }

            override fun newArray(size: Int): Array<FileEntity?> {
                return arrayOfNulls(size)
            }
        }

    }

}
