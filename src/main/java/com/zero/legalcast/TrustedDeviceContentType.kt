/*
 * Turns a content-type function over single values into a lookup by index into the trusted device
 * list.
 */
package com.zero.legalcast

import com.zero.legalcast.signaling.TrustedDevice

class TrustedDeviceContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<TrustedDevice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
