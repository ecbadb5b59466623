package prcj.common

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import app.store.PhotoShareDownloader
import app.store.R
import app.store.VideoCompressTask

class Appl : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must be set first, because applId() and the channel below read appContext.
        appContext = applicationContext
        serverUrl = getString(R.string.server_url)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, and it must exist before any notification is
            // posted on O or later.
            val channel = NotificationChannel(applId(), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        }
        // Loading the workers runs their companions, which register their handlers
        PhotoShareDownloader.getActiveCount()
        VideoCompressTask.getActiveCount()
    }

    companion object {
        /**
         * Set in onCreate. Reading it before then throws.
         */
        lateinit var appContext: Context

        /** Base URL of the app server, ending in "/"; the string resource server_url unless a run sets it. */
        lateinit var serverUrl: String

        fun applId(): String = appContext.packageName

        fun smallIcon(): Int = R.drawable.ic_notification

        fun subText(): String? = null

        fun defaultAction(): String = "in.prcj.ACTION"
    }
}
