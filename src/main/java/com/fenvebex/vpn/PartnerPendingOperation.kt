/*
 * Describes one partner request awaiting confirmation, identified by a random UUID key, and
 * round-trips it through JSON. parse checks the stored data instead of accepting it: the key must
 * pass validOperationKey, the path must come from a fixed list, and the kind must match that path.
 * Any failed check throws IllegalArgumentException.
 */
package com.fenvebex.vpn

import java.util.UUID
import org.json.JSONObject

data class PartnerPendingOperation(
    val key:String,
    val kind:String,
    val path:String,
    val payload:String,
    val description:String
) {
    fun toJson():JSONObject=JSONObject()
        .put("key",key)
        .put("kind",kind)
        .put("path",path)
        .put("payload",JSONObject(payload))
        .put("description",description)
    companion object {
        fun create(kind:String,path:String,payload:JSONObject,description:String):PartnerPendingOperation {
            // A fresh key is made on every call, so two creates with the same arguments are never
            // equal.
            return PartnerPendingOperation(UUID.randomUUID().toString(),kind,path,payload.toString(),description)
        }
        fun parse(json:JSONObject):PartnerPendingOperation {
            val operationKey=json.getString("key")
            require(PartnerClient.validOperationKey(operationKey))
            val pathValue=json.getString("path")
            require(pathValue in setOf("/terms/accept","/service","/service/status","/payouts","/credit"))
            val kindValue=json.getString("kind")
            require(kindValue in setOf("terms","service","payout","credit"))
            // The stored kind must match the one implied by the path.
            require(kindValue==when(pathValue){
                "/terms/accept"->"terms"
                "/service","/service/status"->"service"
                "/payouts"->"payout"
                else->"credit"
            })
            return PartnerPendingOperation(
                operationKey,
                kindValue,
                pathValue,
                json.getJSONObject("payload").toString(),
                json.getString("description")
            )
        }
    }
}
