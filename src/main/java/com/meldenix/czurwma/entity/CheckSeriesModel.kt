package com.meldenix.czurwma.entity

/**
 * Response wrapper whose data holds a list of Data entries.
 */
data class CheckSeriesModel(
    val code: Int,
    val data: List<Data>,
    val message: String
)
