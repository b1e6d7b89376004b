/*
 * Holds one finished step's name, possibly empty, and its elapsed milliseconds.
 */
package com.meldenix.czurutils.log.time

internal data class TimeLogStep(val name: String, val takeTime: Long)
