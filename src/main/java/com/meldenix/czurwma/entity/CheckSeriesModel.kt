package com.meldenix.czurwma.entity

/**
 * Response wrapper whose data holds a list of CheckSeriesData entries.
 */
data class CheckSeriesModel(
    val code: Int,
    val data: List<CheckSeriesData>,
    val message: String
)
