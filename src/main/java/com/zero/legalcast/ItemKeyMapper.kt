/*
 * Maps an index to its item's key; indexes outside items throw.
 */
package com.zero.legalcast

class ItemKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
