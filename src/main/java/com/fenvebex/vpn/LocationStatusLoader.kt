package com.fenvebex.vpn

class LocationStatusLoader {
    /**
     * Any failure, including one thrown while building the map, yields an empty map rather than an
     * exception.
     */
    fun load(): Map<String, LocationStatus.Verdict> {
        val result: Result<Map<String, LocationStatus.Verdict>> = try {
            val locations = BootstrapClient.locations()
            val collection = LinkedHashMap<String, LocationStatus.Verdict>()

            for (element in locations) {
                // Keyed by location id; a duplicate id overwrites the earlier verdict, while
                // insertion order of first appearance is kept.
                val pair = element.id to LocationStatus.Verdict(
                    element.status,
                    element.vantage
                )
                collection.put(pair.first, pair.second)
            }

            Result.success(collection as Map<String, LocationStatus.Verdict>)
        } catch (t: Throwable) {
            Result.failure(t)
        }

        return if (result.isFailure) emptyMap() else result.getOrThrow()
    }
}
