/*
 * Room table row recording a downloaded file's local path, parent folder and name.
 */
package com.meldenix.czurwma.myentity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_download_file")
data class LocalDownloadFileEntity(
    @PrimaryKey(autoGenerate = true) var id: Long,
    var localFilePath: String,
    var localParentPath: String,
    var fileName: String
)
