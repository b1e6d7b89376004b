/*
 * Holds the result code of one file download, starting at CODE_200.
 */
package com.meldenix.czurwma.myenum

class DownloadFileResultEntity(
    var resultEnum: TransmitFileResultEnum = TransmitFileResultEnum.CODE_200,
)
