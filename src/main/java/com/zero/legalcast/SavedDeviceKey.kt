/*
 * Returns the key for the saved device at an index; out-of-range indices throw.
 */
package com.zero.legalcast

import com.zero.legalcast.discovery.CastDevice

class SavedDeviceKey(
    private val key: (Any) -> Any,
    private val items: List<CastDevice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
