/*
 * Turns raw node titles into localized display titles. A title is split into a name and an
 * optional numeric suffix, and the name is looked up in an alias table to get a country code. That
 * code's name is then rendered in the requested language, with the suffix put back. BY_ALIAS is
 * built once from BY_CC plus hand-added aliases and city names; both are read-only maps.
 * localizeTitle finds the code, then hands it to countryName for the final lookup.
 */
package com.ellerel.app.i18n

/**
 * 会话列表 / 界面 **节点标题** 的展示层本地化。
 *
 * 标题多为 **国家名 + 可选序号**（如「新加坡-1」）。这里按别名识别出国家代码，
 * 再按 [AppLanguage] 输出对应语种的国名，并保留原序号。
 *
 * - 国名或城市别名命中时：返回本地化国名（带序号则为「国名-序号」）。
 * - 未命中别名时：回退到调用方给的国家代码；仍无法识别则返回 `null`。
 */
object NodeTitles {

    /**
     * One country's name in each supported script. It is keyed by country code in BY_CC, and
     * BY_ALIAS reads every one of its columns as a lookup key.
     */
    private data class Row(val zh: String, val tw: String, val en: String, val ru: String, val ar: String) {
        /**
         * Picks a column by language: En gives en, Ru gives ru and Ar gives ar.
         */
        fun get(lang: AppLanguage): String = when (lang) {
            AppLanguage.En -> en
            AppLanguage.Ru -> ru
            AppLanguage.Ar -> ar
        }
    }

    /** 国家代码 → 本地化行。繁/简拆分见 [Row.tw]。 */
    private val BY_CC: Map<String, Row> = mapOf(
        "SG" to Row("新加坡", "新加坡", "Singapore", "Сингапур", "سنغافورة"),
        "KR" to Row("韩国", "韓國", "South Korea", "Южная Корея", "كوريا الجنوبية"),
        "JP" to Row("日本", "日本", "Japan", "Япония", "اليابان"),
        "HK" to Row("香港", "香港", "Hong Kong", "Гонконг", "هونغ كونغ"),
        "TW" to Row("台湾", "台灣", "Taiwan", "Тайвань", "تايوان"),
        "CN" to Row("中国", "中國", "China", "Китай", "الصين"),
        "US" to Row("美国", "美國", "United States", "США", "الولايات المتحدة"),
        "GB" to Row("英国", "英國", "United Kingdom", "Великобритания", "المملكة المتحدة"),
        "UK" to Row("英国", "英國", "United Kingdom", "Великобритания", "المملكة المتحدة"),
        "DE" to Row("德国", "德國", "Germany", "Германия", "ألمانيا"),
        "NL" to Row("荷兰", "荷蘭", "Netherlands", "Нидерланды", "هولندا"),
        "FR" to Row("法国", "法國", "France", "Франция", "فرنسا"),
        "IL" to Row("以色列", "以色列", "Israel", "Израиль", "إسرائيل"),
        "AE" to Row("阿联酋", "阿聯酋", "United Arab Emirates", "ОАЭ", "الإمارات"),
        "RU" to Row("俄罗斯", "俄羅斯", "Russia", "Россия", "روسيا"),
        "IN" to Row("印度", "印度", "India", "Индия", "الهند"),
        "AU" to Row("澳大利亚", "澳洲", "Australia", "Австралия", "أستراليا"),
        "CA" to Row("加拿大", "加拿大", "Canada", "Канада", "كندا"),
        "BR" to Row("巴西", "巴西", "Brazil", "Бразилия", "البرازيل"),
        "TR" to Row("土耳其", "土耳其", "Turkey", "Турция", "تركيا"),
        "TH" to Row("泰国", "泰國", "Thailand", "Таиланд", "تايلاند"),
        "ID" to Row("印尼", "印尼", "Indonesia", "Индонезия", "إندونيسيا"),
        "PH" to Row("菲律宾", "菲律賓", "Philippines", "Филиппины", "الفلبين"),
        "VN" to Row("越南", "越南", "Vietnam", "Вьетнам", "فيتنام"),
        "MY" to Row("马来西亚", "馬來西亞", "Malaysia", "Малайзия", "ماليزيا"),
        "ES" to Row("西班牙", "西班牙", "Spain", "Испания", "إسبانيا"),
        "IT" to Row("意大利", "義大利", "Italy", "Италия", "إيطاليا"),
        "CH" to Row("瑞士", "瑞士", "Switzerland", "Швейцария", "سويسرا"),
        "SE" to Row("瑞典", "瑞典", "Sweden", "Швеция", "السويد"),
        "PL" to Row("波兰", "波蘭", "Poland", "Польша", "بولندا"),
        "AT" to Row("奥地利", "奧地利", "Austria", "Австрия", "النمسا"),
        "BE" to Row("比利时", "比利時", "Belgium", "Бельгия", "بلجيكا"),
        "IE" to Row("爱尔兰", "愛爾蘭", "Ireland", "Ирландия", "أيرلندا"),
        "PT" to Row("葡萄牙", "葡萄牙", "Portugal", "Португалия", "البرتغال"),
        "CZ" to Row("捷克", "捷克", "Czechia", "Чехия", "التشيك"),
        "NO" to Row("挪威", "挪威", "Norway", "Норвегия", "النرويج"),
        "FI" to Row("芬兰", "芬蘭", "Finland", "Финляндия", "فنلندا"),
        "DK" to Row("丹麦", "丹麥", "Denmark", "Дания", "الدنمارك"),
        "NZ" to Row("新西兰", "紐西蘭", "New Zealand", "Новая Зеландия", "نيوزيلندا"),
        "MX" to Row("墨西哥", "墨西哥", "Mexico", "Мексика", "المكسيك"),
        "AR" to Row("阿根廷", "阿根廷", "Argentina", "Аргентина", "الأرجنتين"),
        "CL" to Row("智利", "智利", "Chile", "Чили", "تشيلي"),
        "ZA" to Row("南非", "南非", "South Africa", "ЮАР", "جنوب أفريقيا"),
        "EG" to Row("埃及", "埃及", "Egypt", "Египет", "مصر"),
        "SA" to Row("沙特", "沙特", "Saudi Arabia", "Саудовская Аравия", "السعودية"),
        "QA" to Row("卡塔尔", "卡達", "Qatar", "Катар", "قطر"),
        "KW" to Row("科威特", "科威特", "Kuwait", "Кувейт", "الكويت"),
        "OM" to Row("阿曼", "阿曼", "Oman", "Оман", "عُمان"),
        "BH" to Row("巴林", "巴林", "Bahrain", "Бахрейн", "البحرين"),
    )

    /** 各语种国名及常见别名 / 城市名 → 国家代码。 */
    private val BY_ALIAS: Map<String, String> = buildMap {
        // Entries are visited in BY_CC insertion order, so a later row overwrites an earlier row's
        // keys. Because UK comes after GB, "英国" and "United Kingdom" first point to "UK" here.
        BY_CC.forEach { (cc, row) ->
            put(row.zh, cc)
            put(row.tw, cc)
            put(row.en, cc)
            put(row.ru, cc)
            put(row.ar, cc)
        }
        // These puts run after the loop, so they override any mapping it made for the same key.
        // For example, "英国" ends up as GB rather than UK. Keys are exact and case-sensitive:
        // "tokyo" will not match.
        put("韩国", "KR")
        put("韓國", "KR")
        put("Korea", "KR")
        put("南韩", "KR")
        put("南韓", "KR")
        put("美国", "US")
        put("美國", "US")
        put("USA", "US")
        put("United States of America", "US")
        put("英国", "GB")
        put("英國", "GB")
        put("UK", "GB")
        put("Britain", "GB")
        put("台湾", "TW")
        put("台灣", "TW")
        put("臺灣", "TW")
        put("中国大陆", "CN")
        put("中國大陸", "CN")
        put("Mainland China", "CN")
        put("阿联酋", "AE")
        put("阿聯酋", "AE")
        put("UAE", "AE")
        put("首尔", "KR")
        put("首爾", "KR")
        put("Seoul", "KR")
        put("东京", "JP")
        put("東京", "JP")
        put("Tokyo", "JP")
        put("大阪", "JP")
        put("Osaka", "JP")
        put("法兰克福", "DE")
        put("法蘭克福", "DE")
        put("Frankfurt", "DE")
        put("伦敦", "GB")
        put("倫敦", "GB")
        put("London", "GB")
        put("特拉维夫", "IL")
        put("特拉維夫", "IL")
        put("Tel Aviv", "IL")
        put("阿姆斯特丹", "NL")
        put("Amsterdam", "NL")
        put("洛杉矶", "US")
        put("洛杉磯", "US")
        put("Los Angeles", "US")
        put("纽约", "US")
        put("紐約", "US")
        put("New York", "US")
        put("硅谷", "US")
        put("Silicon Valley", "US")
    }

    /** 「名称-序号」拆分：第 1 组为名称，第 2 组为可选的数字序号。 */
    private val TITLE_SPLIT = Regex("^(.+?)(?:-(\\d+))?$")

    /**
     * The code is trimmed and upper-cased before the lookup. A blank code gives an empty string,
     * and an unknown code comes back as the normalized code itself. For example, " sg " becomes
     * "SG", and "xx" comes back as "XX".
     */
    fun countryName(code: String, lang: AppLanguage): String {
        val key = code.trim().uppercase()
        if (key.isEmpty()) return ""
        return BY_CC[key]?.let { it.get(lang) } ?: key
    }

    /**
     * 列表/卡片里展示的**本地化**标题。
     * @param raw 原始标题（如「新加坡-1」）
     * @param lang 目标语种
     * @param country 标题无法识别时回退使用的国家代码
     * @return 本地化标题；无法识别国家时为 `null`
     */
    fun localizeTitle(raw: String, lang: AppLanguage, country: String? = null): String? {
        val rest = raw.trim()
        if (rest.isEmpty()) return null
        // The lazy first group takes as little as it can while an optional trailing "-digits"
        // still matches. "新加坡-1" gives "新加坡" and "1". "A-2-3" gives "A-2" and "3". "Tokyo" gives
        // "Tokyo" with an empty second group.
        val m = TITLE_SPLIT.matchEntire(rest)
        val stemRaw = m?.groupValues?.getOrNull(1)?.trim()
        // If the match fails or its name trims to empty, the whole trimmed title is used as the
        // lookup name.
        val base = (stemRaw ?: "").ifEmpty { rest }
        // Kotlin gives an empty string for an unmatched group, so a title with no suffix leaves
        // idx empty and no dash is added.
        val idx = m?.groupValues?.getOrNull(2) ?: ""

        // 按别名推断国家代码；再试去掉「节点/節點」后缀；最后回退到 country
        val canonicalIso = BY_ALIAS[base]
            ?: BY_ALIAS[base.removeSuffix("节点").removeSuffix("節點").trim()]
            ?: country?.trim()?.uppercase()?.takeIf { it in BY_CC }
            ?: return null

        // canonicalIso always comes from BY_ALIAS values or is checked against BY_CC, so this
        // lookup finds a row. For example, "东京节点-3" with En misses the alias table and strips to
        // "东京". That gives JP, so "Japan" is returned with the suffix as "Japan-3".
        val head = countryName(canonicalIso, lang)
        return if (idx.isEmpty()) head else "$head-$idx"
    }

    /** 是否含有 CJK 统一表意文字（U+4E00–U+9FFF） */
    fun looksCjk(s: String): Boolean {
        // Checks only the basic CJK Unified Ideographs block, so an empty string, or one with only
        // kana, Hangul or extension-block ideographs, returns false.
        return s.any { it.code in 0x4E00..0x9FFF }
    }
}
