/*
 * Four navigation tabs, each carrying the label text it displays.
 */
package com.zero.legalcast

internal enum class ZeroNavTab(val label: String) {
    Home("Home"),
    Discovery("Discovery"),
    Sharing("Sharing"),
    Profile("Profile"),
}
