package com.zero.legalcast

/** Default content type: every item gets null. */
class DefaultItemKey() : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets the same null value.
     */
    override fun invoke(index: Any?): Any? {
        return null
    }
}
