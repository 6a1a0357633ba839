/*
 * Sets up app-wide state once per process: after enabling multidex, it seeds TABLE_ICON with one
 * row per installed app when the table is empty. It then registers PackageModifyReceiver for
 * package install and removal broadcasts and initializes ZAndroidSDK.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.multidex.MultiDex
import android.util.Log
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.receivers.PackageModifyReceiver
import com.dorretor.funnywallpaper.rollingicon.utils.Utils
import com.znitenda.ZAndroidSDK
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select

class MyApplication : Application() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installed in attachBaseContext so the extra dex files are loaded before onCreate or any
        // other app code runs.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        database.use {
            // check data base
            var dataCount = 0
            select("TABLE_ICON").exec {
                dataCount = this.count
            }

            // first launch: fill the table with the installed apps' icons
            if (dataCount == 0) {
                // Rows are written only when the count is 0, so restarts do not duplicate them;
                // each row gets a fresh id from Utils.generateId.
                val listIcon = Utils.getListApp(applicationContext)
                listIcon.forEach { icon ->
                    val uuid = Utils.generateId()
                    Log.e("UUID", "${listIcon.size} $uuid ${icon.iconUri} ${icon.iconType}")
                    insert("TABLE_ICON",
                            "ICON_ID" to uuid,
                            "ICON_NAME" to icon.iconName,
                            "ICON_URI" to icon.iconUri,
                            "ICON_TYPE" to icon.iconType,
                            "ICON_SIZE" to icon.iconSize)


                }

            }
        }


        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // Package broadcasts carry package: data URIs, and a filter with these actions but no
        // matching scheme would receive none of them.
        filter.addDataScheme("package")

        val packageModifyReceiver = PackageModifyReceiver()
        registerReceiver(packageModifyReceiver, filter)

        ZAndroidSDK.initApplication(this, packageName)
    }

}
