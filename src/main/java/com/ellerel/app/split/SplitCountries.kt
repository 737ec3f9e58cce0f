/*
 * Holds the supported country codes and maps any code, after trimming and upper-casing, to
 * membership checks and label keys.
 */
package com.ellerel.app.split

object SplitCountries {
    const val AUTO = "AUTO"
    const val DEFAULT = "DEFAULT"

    /** 分流产品覆盖的国家/地区。 */
    val productCodes =
        listOf("CN", "HK", "RU", "AE", "SA", "QA", "KW", "OM", "BH")

    /**
     * Adds DEFAULT for selection lists; AUTO is neither a product nor a choice code.
     */
    val choiceCodes: List<String> = productCodes + DEFAULT

    fun isProduct(code: String): Boolean = productCodes.contains(normalize(code))

    fun normalize(raw: String): String = raw.trim().uppercase()

    /**
     * Only product codes need an IP table; for example " hk " normalizes to HK and returns true.
     */
    fun needsIpTable(code: String): Boolean {
        val c = normalize(code)
        return c.isNotEmpty() && c != AUTO && c != DEFAULT && isProduct(c)
    }

    /**
     * Unknown codes get the default label key.
     */
    fun labelKey(code: String): String {
        return when (normalize(code)) {
            AUTO -> "split.cc.auto"
            DEFAULT -> "split.cc.default"
            "CN" -> "split.cc.cn"
            "HK" -> "split.cc.hk"
            "RU" -> "split.cc.ru"
            "AE" -> "split.cc.ae"
            "SA" -> "split.cc.sa"
            "QA" -> "split.cc.qa"
            "KW" -> "split.cc.kw"
            "OM" -> "split.cc.om"
            "BH" -> "split.cc.bh"
            else -> "split.cc.default"
        }
    }
}
