/*
 * Saves the state of an app update: the id and names of a started apk download, and the latest
 * version reported by the server. It is a singleton that init creates once and that getInstance
 * requires to exist. saveRemoteVersionEntity writes four fields through the inherited put.
 * getSavedRemoteVersionEntity reads them back directly from SharedPreferences and treats a missing
 * version code as no saved version.
 */
package com.meldenix.czurwma.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldenix.czurwma.common.VersionInfoEntity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 远程更新数据配置
 */
public class VersionPreferences extends BasePreferences {

    private static final String PREF_NAME = "VersionPreferences";
    /** apk下载ID */
    private static final String PREF_KEY_DOWNLOAD_ID = "downloadId";
    /** apk安装包名称 */
    private static final String PREF_KEY_DOWNLOAD_APK_NAME = "apkName";
    /** apk真实下载路径名称 */
    private static final String PREF_KEY_DOWNLOAD_REAL_APK_NAME = "realApkName";
    /** 服务端最新版本的版本号 */
    private static final String PREF_KEY_REMOTE_VERSION_CODE = "rVersionCode";
    /** 服务端最新版本的应用名称 */
    private static final String PREF_KEY_REMOTE_VERSION_NAME = "rVersionName";
    /** 服务端最新版本的安装包下载路径 */
    private static final String PREF_KEY_REMOTE_PKG_URL = "rPkgUrl";
    /** 服务端更新日志 */
    private static final String PREF_KEY_REMOTE_NOTES = "rNotes";

    private static final AtomicReference<VersionPreferences> INSTANCE = new AtomicReference<>();

    public static VersionPreferences init(Context context) {
        // Compare-and-set loop. If two threads race, only one new instance is stored, and the
        // loser returns the winner's instance on its next pass, so every caller gets the same
        // object.
        while (true) {
            VersionPreferences current = INSTANCE.get();
            if (current != null) {
                return current;
            }
            // Using the application context keeps the singleton from holding on to an Activity
            // passed in by the caller.
            VersionPreferences update = new VersionPreferences(context.getApplicationContext());
            if (INSTANCE.compareAndSet(null, update)) {
                return update;
            }
        }
    }

    public static VersionPreferences getInstance() {
        VersionPreferences instance = INSTANCE.get();
        if (instance == null) {
            // Throws instead of creating lazily, because this method has no context to build one
            // with; init must run first.
            throw new RuntimeException("还未初始化, 请在Application中初始化");
        }
        return instance;
    }

    private VersionPreferences(Context context) {
        super(context, PREF_NAME);
    }

    public void saveDownloadInfo(long downloadId, String apkName, String realApkName) {
        put(PREF_KEY_DOWNLOAD_ID, downloadId);
        put(PREF_KEY_DOWNLOAD_APK_NAME, apkName);
        put(PREF_KEY_DOWNLOAD_REAL_APK_NAME, realApkName);
    }

    public long getDownloadId() {
        // -1 is returned when no download id has been saved.
        return (long) get(PREF_KEY_DOWNLOAD_ID, -1L);
    }

    public String getApkName() {
        return get(PREF_KEY_DOWNLOAD_APK_NAME, "").toString();
    }

    public String getRealApkName() {
        return get(PREF_KEY_DOWNLOAD_REAL_APK_NAME, "").toString();
    }

    public void saveRemoteVersionEntity(VersionInfoEntity entity) {
        put(PREF_KEY_REMOTE_VERSION_CODE, entity.getVersionCode());
        put(PREF_KEY_REMOTE_VERSION_NAME, entity.getVersionName());
        put(PREF_KEY_REMOTE_PKG_URL, entity.getPackageUrl());
        put(PREF_KEY_REMOTE_NOTES, entity.getNotes());
    }

    public VersionInfoEntity getSavedRemoteVersionEntity() {
        SharedPreferences preferences = getSharedPreferences();
        int remoteCode = preferences.getInt(PREF_KEY_REMOTE_VERSION_CODE, -1);
        // A missing code reads as -1, and any negative code is taken to mean no saved version,
        // giving null.
        if (remoteCode < 0) {
            return null;
        }
        String remoteName = preferences.getString(PREF_KEY_REMOTE_VERSION_NAME, "");
        String remotePkgUrl = preferences.getString(PREF_KEY_REMOTE_PKG_URL, "");
        String remoteNotes = preferences.getString(PREF_KEY_REMOTE_NOTES, "");
        return new VersionInfoEntity(remoteCode, remoteName, remotePkgUrl, remoteNotes);
    }

}
