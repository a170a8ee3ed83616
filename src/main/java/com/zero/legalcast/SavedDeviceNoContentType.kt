/*
 * Content-type function for saved devices that returns null for every device.
 */
package com.zero.legalcast

import com.zero.legalcast.discovery.CastDevice

object SavedDeviceNoContentType : (CastDevice) -> Nothing? {
    override fun invoke(device: CastDevice): Nothing? = null
}
