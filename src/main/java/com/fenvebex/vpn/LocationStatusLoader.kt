/*
 * Fetches the locations from BootstrapClient and maps each location id to a Verdict built from its
 * status and vantage. The map keeps the order of the fetch, and any Throwable during the fetch
 * yields an empty map.
 */
package com.fenvebex.vpn

class LocationStatusLoader {
    fun load(): Map<String, LocationStatus.Verdict> {
        val result: Result<Map<String, LocationStatus.Verdict>> = try {
            val locations = BootstrapClient.locations()
            val verdicts = LinkedHashMap<String, LocationStatus.Verdict>()

            for (location in locations) {
                // If an id repeats, the later location's verdict replaces the earlier one.
                verdicts.put(location.id, LocationStatus.Verdict(
                    location.status,
                    location.vantage
                ))
            }

            Result.success(verdicts)
        } catch (t: Throwable) {
            Result.failure(t)
        }

        // Callers cannot tell a failed fetch from an empty location list.
        return if (result.isFailure) emptyMap() else result.getOrThrow()
    }
}
