/*
 * Lists the numeric result codes of file transfers and maps a raw code back to its entry, using
 * CODE_200 when nothing matches.
 */
package com.meldenix.czurwma.myenum

enum class TransmitFileResultEnum(val code: Long, val msg: String = "") {
    CODE_200(200),

    CODE_202(202),

    CODE_205(205),

    CODE_210(210),

    CODE_220(220),

    CODE_230(230),

    CODE_300(300),

    CODE_400(400),

    CODE_404(404),

    CODE_405(405),

    CODE_406(406),

    CODE_9527(-9527),

    CODE_9528(-9528),

    CODE_9529(-9529),
    ;

    companion object {
        /**
         * Scans the entries in declaration order. An unmatched code such as 999 returns CODE_200,
         * so the caller cannot tell it apart from a real 200.
         */
        fun find(code: Long): TransmitFileResultEnum {
            values().forEach {
                if (it.code == code) return it
            }
            return CODE_200
        }
    }
}
