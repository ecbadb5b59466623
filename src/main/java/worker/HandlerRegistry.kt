package worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.store.AppUtils
import app.store.Codec

/**
 * Holds the workers' handlers by action key. Receives the notification buttons' broadcast, whose
 * extra "data" is a Codec-encoded map naming the handler in "action".
 */
class HandlerRegistry : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // A broadcast without data is ignored.
            val bytes = intent.getByteArrayExtra("data") ?: return
            @Suppress("UNCHECKED_CAST")
            val map = Codec.decodeValue(bytes) as HashMap<String, Any>
            // A map with no action, or an action with no handler, is dropped without a call.
            handlers[map["action"] as String? ?: return]?.invoke(context, map)
        } catch (e: Throwable) {
            AppUtils.logException(e)
        }
    }

    companion object {
        /**
         * Filled as the workers' companions load. wake() calls every handler with a null map.
         */
        val handlers = HashMap<String, (Context, HashMap<String, Any>?) -> Unit>()

        /** Runs every handler with no map. */
        fun wake(context: Context) {
            for (handler in handlers.values) handler(context, null)
        }
    }
}
