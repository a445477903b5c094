/*
 * Initializes MMKV storage before anything reads it, then calls PaidVpnReportManager.install with
 * the application.
 */
package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.PaidVpnReportManager
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        PaidVpnReportManager.install(this)
    }
}
