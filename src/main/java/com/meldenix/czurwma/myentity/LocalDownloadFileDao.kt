package com.meldenix.czurwma.myentity

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Room DAO of the merged-download history; LocalDownloadFileDao_Impl implements it.
 */
@Dao
interface LocalDownloadFileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(localDownloadFileEntity: LocalDownloadFileEntity)

    @Query("DELETE FROM local_download_file WHERE id = :id")
    fun delete(id: Long)

    @Query("SELECT * FROM local_download_file")
    fun getAll(): List<LocalDownloadFileEntity>
}
