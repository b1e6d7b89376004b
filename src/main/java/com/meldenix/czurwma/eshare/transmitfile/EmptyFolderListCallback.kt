/*
 * A shared callback that ignores its Boolean argument and does nothing.
 */
package com.meldenix.czurwma.eshare.transmitfile

object EmptyFolderListCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {

    }
}
