/*
 * Keeps process-wide state: one Database per application context, at most one toast on screen, and
 * a lookup of the running main activity.
 */
package app.store

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import prcj.common.MainActivity

object AppHelper {
    private var database: Database? = null
    private var databaseContext: Context? = null
    private var toast: Toast? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Synchronized so that callers on several threads share one Database; a new one is built only
     * when the application context differs from the stored one.
     */
    @Synchronized
    fun getDatabase(context: Context): Database {
        // One database for the running application
        if (databaseContext !== context.applicationContext) {
            databaseContext = context.applicationContext
            database = Database(context.applicationContext)
        }
        return database!!
    }

    fun showToast(context: Context, msg: String, duration: Int) {
        // Posted to the main looper, so any thread may call it; the previous toast is cancelled
        // first, so only the newest message stays on screen.
        mainHandler.post {
            toast?.cancel()
            toast = Toast.makeText(context.applicationContext, msg, duration).also { it.show() }
        }
    }

    fun cancelToast(context: Context) {
        mainHandler.post { toast?.cancel(); toast = null }
    }

    fun getMainActivity(context: Context): MainActivity? = MainActivity.running
}
