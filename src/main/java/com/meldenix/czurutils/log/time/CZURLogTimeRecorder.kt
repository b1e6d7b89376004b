/*
 * Times a sequence of steps and logs the results through outputLog. Timing starts at construction,
 * and startNextStep moves the running step into historySteps and opens the next. The output
 * methods log the running step or the total without changing any state. outputReportAndReset logs
 * all recorded steps and the total as one bordered message, then restarts timing.
 */
package com.meldenix.czurutils.log.time

import com.meldenix.czurutils.log.CZURLogConfig
import com.meldenix.czurutils.log.LogLevel
import com.meldenix.czurutils.log.outputLog

internal class CZURLogTimeRecorder(
    private val tag: String = CZURLogConfig.configTag,
    private var stepName: String = ""
) {
    private var startTime: Long = System.currentTimeMillis()
    private var stepStartTime: Long = startTime
    private val historySteps: ArrayList<TimeLogStep> = ArrayList()

    /**
     * 开启总记时，同时清除旧的纪录
     */

    fun resetHistory() {
        // Both start times share one clock reading, so the total and the first step begin
        // together; stepName is kept as it was.
        stepStartTime = System.currentTimeMillis()
        startTime = stepStartTime
        historySteps.clear()
    }

    /**
     * 开始下个步骤的记时
     */
    fun startNextStep(name: String) {
        // Closes the running step under its old name before renaming it: a recorder created at t=0
        // and called with "load" at t=120 records ("", 120) and then times "load".
        val takeTime = System.currentTimeMillis() - stepStartTime
        historySteps.add(TimeLogStep(stepName, takeTime))
        stepName = name
        stepStartTime = System.currentTimeMillis()
    }

    /**
     *  Log Current Step take time
     */
    fun outputCurrentStep(level: LogLevel = LogLevel.D) {
        val expendTime = System.currentTimeMillis() - stepStartTime
        // Passing the history size numbers an unnamed running step after the recorded ones: with
        // two recorded steps it prints Step[3].
        val rowInfo = "${getStepLogHeader(stepName, historySteps.size)}耗时: ${expendTime}ms"
        outputLog(level, tag, rowInfo, tr = null)
    }

    /**
     * Log total take time from reset Recorder
     */
    fun outputFromNow(expendMsg: String = "", level: LogLevel = LogLevel.D) {
        val totalTime: Long = System.currentTimeMillis() - startTime
        val totalInfoPrefix =
            if (expendMsg.isEmpty()) "花费总时长" else "花费总时长[$expendMsg]"
        outputLog(level, tag, "$totalInfoPrefix: ${totalTime}ms", tr = null)
    }


    /**
     * Output Time History
     */
    fun outputReportAndReset(expendMsg: String = "", level: LogLevel = LogLevel.D) {
        val totalTime: Long = System.currentTimeMillis() - startTime
        val messageHeader = if (expendMsg.isEmpty()) "Take Time Report" else expendMsg
        val timeRecord: StringBuilder = StringBuilder()
        timeRecord.append("----- $messageHeader -----").append('\n')
        // Only finished steps become rows; the time since the last startNextStep appears only in
        // the total.
        historySteps.forEachIndexed { index, step ->
            timeRecord.append("${(index + 1)}\t${getStepLogHeader(step.name, index)}\t耗时:${step.takeTime}ms")
                .append('\n')
        }
        timeRecord.append("花费总时长: ${totalTime}ms")

        //ShowTime
        outputLog(level, tag, timeRecord.toString(), tr = null, forcedBorder = true)

        //Reset Worker
        resetHistory()
    }

    private fun getStepLogHeader(name: String, index: Int): String {
        return if (name.isEmpty()) "Step[${(index + 1)}]" else "Step[$name]"
    }

}
