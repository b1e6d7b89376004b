/*
 * Drives a PaintController from the shared boolean flow: each emitted true calls showPaint and
 * each false calls hidePaint.
 */
package com.meldenix.czurwma.eshare.view

import kotlinx.coroutines.flow.FlowCollector

/**
 * 根据收到的状态显示或隐藏压感笔
 */
internal class PaintVisibilityCollector(
    private val controller: PaintController
) : FlowCollector<Boolean> {
    
    override suspend fun emit(value: Boolean) {
        if (value) {
            controller.showPaint()
        } else {
            controller.hidePaint()
        }
    }
}
