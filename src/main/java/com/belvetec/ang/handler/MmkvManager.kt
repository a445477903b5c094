/*
 * Keeps profiles, subscriptions, the selected server and settings as Gson JSON in four MMKV
 * stores. The MAIN store holds the selected guid and an ordered JSON array of every profile guid.
 * PROFILE_CONFIG holds each profile under its guid, SUB holds each subscription under its guid,
 * and SETTING holds typed values. A profile belongs to a subscription when its subscriptionId
 * equals the subscription's guid; per-subscription lists and removals find profiles this way.
 * MMKV.initialize must run before any store is opened, as AngApplication does.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.Utils
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_PROFILE_CONFIG = "PROFILE_CONFIG"
    private const val ID_SUB = "SUB"
    private const val ID_SETTING = "SETTING"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"

    /**
     * One Gson instance serves every store. It maps fields by name, so renaming a field stops
     * older saved values from being read into it.
     */
    private val gson = Gson()

    // Looked up on each use, so a store opened again (a new process, a new test) is the one read.
    private val mainStorage get() = MMKV.mmkvWithID(ID_MAIN)
    private val profileStorage get() = MMKV.mmkvWithID(ID_PROFILE_CONFIG)
    private val subStorage get() = MMKV.mmkvWithID(ID_SUB)
    private val settingsStorage get() = MMKV.mmkvWithID(ID_SETTING)

    //region Server profiles

    fun getSelectServer(): String? {
        // Returns null until setSelectServer has been called.
        return mainStorage.decodeString(KEY_SELECTED_SERVER)
    }

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    // Every profile's guid, in the order they were added.
    fun decodeAllServerList(): MutableList<String> {
        // When no list has been saved yet there are no profiles; this is not an error.
        val json = mainStorage.decodeString(KEY_ANG_CONFIGS) ?: return mutableListOf()
        // Returns a new mutable list. Changes reach storage only when the list is encoded back, as
        // encodeServerConfig does.
        return gson.fromJson(json, Array<String>::class.java).toMutableList()
    }

    fun decodeServerList(subscriptionId: String): List<String> {
        // Decodes every profile to read its subscriptionId and keeps the overall add order. A guid
        // whose profile is missing never matches.
        return decodeAllServerList().filter { decodeServerConfig(it)?.subscriptionId == subscriptionId }
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        // A blank guid is refused before any read, which also covers an empty selection.
        if (guid.isBlank()) return null
        val json = profileStorage.decodeString(guid) ?: return null
        return gson.fromJson(json, ProfileItem::class.java)
    }

    // Stores the profile under its guid, or under a new one when blank, and returns the guid.
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        val key = guid.ifBlank { Utils.getUuid() }
        // The profile is written before its guid joins the list. Encoding a known guid again
        // overwrites the profile without changing its place in the order.
        profileStorage.encode(key, gson.toJson(config))
        val serverList = decodeAllServerList()
        // The contains check keeps the guid list free of duplicates.
        if (!serverList.contains(key)) {
            serverList.add(key)
            mainStorage.encode(KEY_ANG_CONFIGS, gson.toJson(serverList))
        }
        return key
    }

    fun removeServerViaSubid(subscriptionId: String) {
        val serverList = decodeAllServerList()
        // Building a set lets the subtraction below remove the matches while keeping the remaining
        // guids in order.
        val removed = serverList.filter { decodeServerConfig(it)?.subscriptionId == subscriptionId }.toSet()
        // When nothing matches, nothing is written.
        if (removed.isEmpty()) return
        removed.forEach { profileStorage.removeValueForKey(it) }
        // The guid list is rewritten once, after all the matching profile entries are gone.
        mainStorage.encode(KEY_ANG_CONFIGS, gson.toJson(serverList - removed))
    }

    //endregion

    //region Subscriptions

    fun decodeSubscriptions(): List<SubscriptionCache> {
        // Every key in the SUB store is a subscription guid. Keys whose value cannot be read as a
        // string are skipped, and orEmpty guards against a null key array.
        return subStorage.allKeys().orEmpty().mapNotNull { guid ->
            subStorage.decodeString(guid)?.let {
                SubscriptionCache(guid, gson.fromJson(it, SubscriptionItem::class.java))
            }
        }
    }

    fun encodeSubscription(guid: String, subscription: SubscriptionItem) {
        // A blank guid is replaced by a new one, but that key is not returned. A caller that needs
        // to find the subscription again must pass its own guid.
        subStorage.encode(guid.ifBlank { Utils.getUuid() }, gson.toJson(subscription))
    }

    // The subscription goes with its profiles.
    fun removeSubscription(guid: String) {
        // Profiles are removed by the same guid, because their subscriptionId is the
        // subscription's guid.
        subStorage.removeValueForKey(guid)
        removeServerViaSubid(guid)
    }

    //endregion

    //region Settings

    fun encodeSettings(key: String, value: String?) {
        // Settings use plain string keys shared with other code, such as
        // SettingsManager.PREF_ROUTING_RULESET.
        settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: Long) {
        settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: Boolean) {
        settingsStorage.encode(key, value)
    }

    fun decodeSettingsString(key: String): String? {
        return settingsStorage.decodeString(key)
    }

    fun decodeSettingsLong(key: String, defaultValue: Long): Long {
        return settingsStorage.decodeLong(key, defaultValue)
    }

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean {
        return settingsStorage.decodeBool(key, defaultValue)
    }

    fun removeSettings(key: String) {
        settingsStorage.removeValueForKey(key)
    }

    //endregion
}
