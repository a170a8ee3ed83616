/*
 * Turns a content-type function over single devices into a lookup by list index.
 */
package com.zero.legalcast

import com.zero.legalcast.discovery.CastDevice

class DeviceContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<CastDevice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
