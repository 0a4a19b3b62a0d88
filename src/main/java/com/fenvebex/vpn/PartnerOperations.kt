/*
 * Keeps at most one pending partner operation per code, stored together as one JSON object in
 * SecretPreferences under KEY. save will not replace a different stored operation, so an
 * unfinished one must go through clearConfirmed before another is saved. The methods are
 * synchronized on the object, so each read-modify-write cycle is not interleaved with another.
 */
package com.fenvebex.vpn

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

internal object PartnerOperations {
    /**
     * Holds the whole map from hashed code to operation JSON.
     */
    private const val KEY="partner_operations_v1"
    // Operations are stored under the hex SHA-256 of the trimmed code, not the code itself.
    private fun owner(code:String):String=MessageDigest.getInstance("SHA-256")
        .digest(code.trim().toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    @Synchronized fun read(context: Context, code:String):PartnerPendingOperation? {
        val root=JSONObject(SecretPreferences.get(context).getString(KEY,"{}")?:"{}")
        val item=root.optJSONObject(owner(code)) ?: return null
        return PartnerPendingOperation.parse(item)
    }
    @Synchronized fun save(context: Context, code:String, operation:PartnerPendingOperation) {
        val preferences=SecretPreferences.get(context)
        val root=JSONObject(preferences.getString(KEY,"{}")?:"{}")
        val name=owner(code)
        val saved=root.optJSONObject(name)
        // Saving an equal operation again, same key included, is allowed as a retry; any different
        // stored operation makes save throw.
        if(saved!=null && PartnerPendingOperation.parse(saved)!=operation)
            error("partner_operation_unresolved")
        root.put(name,operation.toJson())
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception.
        if(!preferences.edit().putString(KEY,root.toString()).commit())
            error("partner_storage_unavailable")
    }
    @Synchronized fun clearConfirmed(
        context: Context,
        code:String,
        operation:PartnerPendingOperation
    ) {
        val preferences=SecretPreferences.get(context)
        val root=JSONObject(preferences.getString(KEY,"{}")?:"{}")
        val name=owner(code)
        // If nothing is stored for this code, there is nothing to clear and the call returns
        // quietly.
        val saved=root.optJSONObject(name) ?: return
        // Only the key is compared, so an operation replaced since it was read is never removed by
        // mistake.
        if(saved.getString("key")!=operation.key)
            error("partner_operation_changed")
        root.remove(name)
        if(!preferences.edit().putString(KEY,root.toString()).commit())
            error("partner_storage_unavailable")
    }
}
