/*
 * Parses an ampersand-separated key=value string into a map, without URL decoding.
 */
package com.meldenix.czurwma.utils

object UrlParamsUtils {
    fun getUrlParams( param: String): Map<String,String>{
        val mapRequest = HashMap<String,String>()
        if (param.isNullOrEmpty()){
            return mapRequest
        }

        val arrSplit = param.split("&".toRegex()).toTypedArray()

        for (strSplit in arrSplit) {
            // Pieces that do not split into exactly two parts, such as "a" or "a=b=c", are
            // skipped; "a=" maps a to an empty value, and a repeated key keeps its last value.
            val arrSplitEqual = strSplit.split("=".toRegex()).toTypedArray()

            //检测请求参数长度不为 2 的字符串
            if (arrSplitEqual.size != 2) {
                continue
            } else {
                mapRequest[arrSplitEqual[0]] = arrSplitEqual[1]
            }
        }
        return mapRequest
    }
}
