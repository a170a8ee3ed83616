/*
 * Returns the key for the trusted device at an index; out-of-range indices throw.
 */
package com.zero.legalcast

import com.zero.legalcast.signaling.TrustedDevice

class TrustedDeviceKey(
    private val key: (Any) -> Any,
    private val items: List<TrustedDevice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
