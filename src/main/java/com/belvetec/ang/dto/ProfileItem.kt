package com.belvetec.ang.dto

// A server profile read from a share link.
data class ProfileItem(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var remarks: String = "",
    var description: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    // The user id (VMess, VLESS) or password (Trojan, Shadowsocks)
    var password: String? = null,
    // The Shadowsocks cipher
    var method: String? = null
)
