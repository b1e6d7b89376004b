/*
 * Holds display options for log output: header, border style and argument index flags.
 */
package com.meldenix.czurutils.log

class CZURLogStyle{
    var showHeader: Boolean = true
    var showBorder = BorderStyle.NONE
    var showArgIndex: Boolean = true
    enum class BorderStyle {
        NONE,
        ALL,
        JSON_ONLY
    }
}
