/*
 * Immutable record for one series entry; CheckSeriesModel carries a list of these.
 */
package com.meldenix.czurwma.entity

data class CheckSeriesData(
    val name: String,
    val platform: String,
    val seriesId: String,
    val supportArea: Int
)
