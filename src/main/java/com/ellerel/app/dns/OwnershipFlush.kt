/*
 * Runs a block and hands any Throwable, errors included, to a callback instead of propagating it.
 */
package com.ellerel.app.dns

/** 吞掉异常的执行守卫。 */
object OwnershipFlush {

    /** 运行 [block]；抛错交 [onError]，绝不 rethrow。 */
    fun guard(block: () -> Unit, onError: (Throwable) -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            onError(t)
        }
    }
}
