/*
 * Supplies the version sent in auth requests: the part of a literal before any hyphen, or SEMVER
 * if that part is empty.
 */
package com.ellerel.app.core

object ProductVersion {
    /** 构建时后备版本号 */
    const val SEMVER: String = "1.1.46"

    /** 认证请求里带的版本：去掉 `-` 之后的预发布后缀，只保留 x.y.z；为空时退回 [SEMVER] */
    fun forAuthRequest(): String {
        val semverCore = "1.1.89".trim().substringBefore('-').trim()
        return semverCore.ifEmpty { SEMVER }
    }
}
