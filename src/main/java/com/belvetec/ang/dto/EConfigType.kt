/*
 * The share-link protocols a parsed server profile can have.
 */
package com.belvetec.ang.dto

enum class EConfigType {
    VMESS,
    VLESS,
    TROJAN,
    SHADOWSOCKS
}
