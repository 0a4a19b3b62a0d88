package com.fenvebex.vpn

// Default per-item lambda for the list items: returns null for every item.
internal object SupportChatItemsDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Returning null means no custom key for any item.
     */
    override fun invoke(it: Any?): Nothing? = null
}
