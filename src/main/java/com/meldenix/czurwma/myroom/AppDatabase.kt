package com.meldenix.czurwma.myroom

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.meldenix.czurwma.myentity.LocalDownloadFileEntity
import com.meldenix.czurwma.myentity.LocalDownloadFileDao

/**
 * 创建RoomDatabase实例，定义实体和版本，提供DAO访问
 */

@Database(entities = [LocalDownloadFileEntity::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun localDownloadFileDao(): LocalDownloadFileDao

    // 设置单例
    companion object{
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase{
            return INSTANCE ?: synchronized(this){
                // The application context is used so the singleton never holds an Activity. Every
                // caller shares the database file "czur_share_name". A thread that waited for the
                // lock takes the one built meanwhile.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "czur_share_name"
                )
                    .build()
                    .also {
                        INSTANCE = it
                    }
            }
        }
    }

}
