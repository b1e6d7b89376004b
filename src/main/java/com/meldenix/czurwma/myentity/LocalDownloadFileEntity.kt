package com.meldenix.czurwma.myentity

/**
 * Equality and hashCode cover all four mutable fields, so changing one breaks set lookups.
 */
data class LocalDownloadFileEntity(
    var id: Long,
    var localFilePath: String,
    var localParentPath: String,
    var fileName: String
)
