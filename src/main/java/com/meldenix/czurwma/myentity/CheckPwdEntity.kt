package com.meldenix.czurwma.myentity

/**
 * The box's answer to an encrypted root's password: whether it was right.
 */
class CheckPwdEntity(var checkRes: Boolean = false)
