package com.fenvebex.vpn

import java.util.Locale

/** Логическая локация: единица, которую видит пользователь. */
object Locations {

    data class Entry(val index: Int, val profile: Profile)

    data class Group(
        val key: String,
        val title: String,
        val country: String,
        val city: String,
        val entries: List<Entry>,
    )

    /** Состояние страны/узла по данным сервера. */
    enum class Health(val label: String) { UP("Работают"), UNKNOWN("Ожидают проверки"), DOWN("Временно недоступны") }

    /** Один блок на экране: страна и её узлы. */
    data class CountrySection(
        val key: String,          // "country:AM" / "country:<ключ группы>" при неизвестном коде страны
        val health: Health,       // здоровье страны = здоровье первого узла после сортировки
        val working: Int,         // сколько узлов сейчас в состоянии UP
        val nodes: List<Group>,   // узлы страны, лучшие первыми
    )

    // Фиксированные русские названия частых стран.
    private val COUNTRY_TITLES = mapOf(
        "GB" to "Великобритания", "NL" to "Нидерланды", "RU" to "Россия", "DE" to "Германия",
        "FI" to "Финляндия", "SE" to "Швеция", "FR" to "Франция", "US" to "США", "TR" to "Турция",
        "KZ" to "Казахстан", "AM" to "Армения", "AT" to "Австрия", "EE" to "Эстония",
    )

    /** Флаг эмодзи из ISO-кода страны. */
    fun flagOf(country: String?): String {
        val c = country?.trim()?.uppercase() ?: return "🌐"
        /**
         * Anything other than exactly two Latin letters, such as "—" or a three-letter code, falls
         * back to the globe.
         */
        if (c.length != 2 || c.any { it !in 'A'..'Z' }) return "🌐"
        val base = 0x1F1E6
        /**
         * Regional indicator symbols start at U+1F1E6 for 'A'; "AM" gives U+1F1E6 and U+1F1F2,
         * which render together as one flag.
         */
        return String(Character.toChars(base + (c[0] - 'A'))) +
            String(Character.toChars(base + (c[1] - 'A')))
    }

    /** Название протокола по-русски. */
    fun protocolLabel(kind: String): String = when (kind) {
        "amneziawg" -> "Устойчивый"
        "hysteria2" -> "Скоростной"
        else -> "Основной"
    }

    /** Пояснение к протоколу. */
    fun protocolHint(kind: String): String = when (kind) {
        "amneziawg" -> "Работает там, где обычное подключение нестабильно"
        "hysteria2" -> "Держит скорость на потерях — но требует, чтобы в сети был открыт UDP"
        else -> "Быстрый — подходит для большинства сетей"
    }

    /** Техническое название транспорта. */
    fun transportLabel(kind: String): String = when (kind) {
        "amneziawg" -> "AmneziaWG"
        "hysteria2" -> "Hysteria2"
        else -> "VLESS+Reality"
    }

    /** Человеческое название локации. */
    fun titleOf(p: Profile): String {
        val c = p.country.trim().uppercase()
        COUNTRY_TITLES[c]?.let { return it }
        // Другой двухбуквенный код — берём русское имя страны из Locale.
        if (c.length == 2 && c.all { it in 'A'..'Z' }) {
            // An unknown region makes getDisplayCountry return the code itself, so the result is
            // compared with c to reject it.
            val ru = Locale.Builder().setRegion(c).build().getDisplayCountry(Locale.forLanguageTag("ru"))
            if (ru.isNotBlank() && ru != c) return ru
        }
        // Иначе — часть имени профиля до «·».
        val brand = p.name.substringBefore("·").trim()
        // If the name has no «·», substringBefore returns the whole name, and that case is skipped
        // so the raw name is not shown as a title.
        if (brand.isNotEmpty() && brand != p.name) return brand
        if (p.country.isNotBlank() && p.country != "—") return p.country
        return "Сервер"
    }

    /** Слить профили в локации. Ключ — серверный `locationId`; иначе страна; иначе общий «unknown». */
    fun group(profiles: List<Profile>): List<Group> =
        profiles.mapIndexed { i, p -> Entry(i, p) }.groupEntries()

    /**
     * Сгруппировать записи по locationId/стране/«unknown». Возвращает логические локации
     * в порядке первого появления.
     */
    private fun List<Entry>.groupEntries(): List<Group> {
        val order = mutableListOf<String>()
        val byKey = linkedMapOf<String, MutableList<Entry>>()
        for (e in this) {
            val p = e.profile
            val key = when {
                // The server's locationId wins, so several profiles with one id form a single
                // location even if their countries differ.
                p.locationId.isNotBlank() -> p.locationId   // серверный id локации
                p.country.isNotBlank() && p.country != "—" -> "c:${p.country}"
                else -> "unknown"
            }
            // Keys are recorded on first sight so groups keep the order of their first profile in
            // the input.
            if (key !in byKey) { byKey[key] = mutableListOf(); order += key }
            byKey.getValue(key).add(e)
        }
        return order.map { k ->
            val entries = byKey.getValue(k)
            // Title, country and city come from the first profile in the group; later profiles
            // with other values do not change them.
            val p0 = entries.first().profile
            Group(k, titleOf(p0), p0.country, p0.city, entries)
        }
    }

    /** Разделить профили на именованные локации и quick-серверы ([QuickNodes.isQuick]). */
    fun split(profiles: List<Profile>): Pair<List<Group>, List<Entry>> {
        val named = mutableListOf<Entry>()
        val quick = mutableListOf<Entry>()
        profiles.forEachIndexed { i, p ->
            (if (QuickNodes.isQuick(p)) quick else named) += Entry(i, p)
        }
        // Quick entries keep their Entry.index as the position in the full profiles list, not in
        // the filtered list.
        return named.groupEntries() to quick
    }

    private fun countryKey(node: Group): String {
        val c = node.country.trim().uppercase()
        // Without a valid two-letter code, the node forms its own country section keyed by its
        // group key.
        return if (c.length == 2 && c.all { it in 'A'..'Z' }) c else node.key
    }

    /**
     * A missing verdict or any status other than "up" or "down" counts as UNKNOWN.
     */
    private fun healthOf(verdicts: Map<String, LocationStatus.Verdict>, group: Group): Health =
        when (verdicts[group.key]?.status) {
            "up" -> Health.UP
            "down" -> Health.DOWN
            else -> Health.UNKNOWN
        }

    /** Сгруппировать узлы по странам и отсортировать по здоровью по вердиктам [verdicts]. */
    fun sections(nodes: List<Group>, verdicts: Map<String, LocationStatus.Verdict>): List<CountrySection> {
        val byCountry = linkedMapOf<String, MutableList<Group>>()
        for (n in nodes) byCountry.getOrPut(countryKey(n)) { mutableListOf() }.add(n)
        // Nodes in a section sort by health ordinal, UP, UNKNOWN, DOWN, then city, then key, so
        // the first node is the best one.
        return byCountry.map { (key, members) ->
            // Сначала UP, затем UNKNOWN, затем DOWN; дальше по городу и ключу.
            val ordered = members.sortedWith(
                compareBy(
                    { healthOf(verdicts, it).ordinal },
                    { it.city.trim().lowercase() },
                    { it.key },
                ),
            )
            // members is never empty, because a list is only created when a node is added to it.
            val best = ordered.first()
            CountrySection(
                key = "country:$key",
                health = healthOf(verdicts, best),
                working = ordered.count { healthOf(verdicts, it) == Health.UP },
                nodes = ordered,
            )
        }.sortedBy { it.health.ordinal } // работающие страны первыми, при равенстве порядок сохраняется
    }

    /**
     * A blank city or "—" becomes «Сервер».
     */
    private fun cityTitle(group: Group): String = group.city.trim().takeIf { it.isNotEmpty() && it != "—" } ?: "Сервер"

    /** «Амстердам · Сервер N» когда нужен номер, чтобы различать узлы одного города. */
    fun nodeTitle(node: Group, peers: List<Group>): String {
        val same = peers.filter { countryKey(it) == countryKey(node) && cityTitle(it).equals(cityTitle(node), ignoreCase = true) }
        val servers = same.map { it.key }.sorted()
        // The number is the node's 1-based position among same-country, same-city keys sorted as
        // strings, so it does not depend on the order of peers; a single match gets no number.
        return if (servers.size > 1) "${cityTitle(node)} · Сервер ${servers.indexOf(node.key) + 1}" else cityTitle(node)
    }

    /** Все серверы локации, в которую входит профиль [activeIndex].
     *  [Entry.index] — позиция профиля в profiles. */
    fun siblingsOf(profiles: List<Profile>, activeIndex: Int): List<Entry> {
        // An out-of-range index returns an empty list instead of scanning the groups.
        if (activeIndex !in profiles.indices) return emptyList()
        val sel = group(profiles).firstOrNull { it.entries.any { e -> e.index == activeIndex } }
        return sel?.entries ?: emptyList()
    }

    /** Verdicts from the server's location list, off the main thread; an empty lookup keeps [previous]. */
    suspend fun refreshVerdicts(previous: Map<String, LocationStatus.Verdict>): Map<String, LocationStatus.Verdict> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { LocationStatusLoader().load() }.ifEmpty { previous }
}
