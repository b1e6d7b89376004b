package com.meldenix.starry.device.file.server

/**
 * Every value, sizes and chunk numbers included, arrives as a string, so the receiver parses them;
 * each call describes one chunk.
 */
interface DownloadProgressListener {
    /**
     * 下载进度更新
     * @param currentChunkDownloadSize 当前chunk文件已下载长度
     * @param currentChunkFileSize 当前chunk文件长度
     * @param currentChunkNumber 当前chunk文件序号
     * @param allChunkFileSize 文件总大小
     * @param totalChunkNumber 总chunk文件个数
     * @param currentChunkFileMD5 当前chunk文件MD5值
     * @param localChunkPath chunk文件在本地的存储路径
     */
    fun update(currentChunkDownloadSize: String, currentChunkFileSize: String, currentChunkNumber: String, allChunkFileSize: String, totalChunkNumber: String, currentChunkFileMD5: String, localChunkPath: String)
}
