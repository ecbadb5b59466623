/*
 * Downloads the files of shared photo folders into a local media directory as a background worker.
 * A registered handler launches a worker on the IO dispatcher only while no worker is counted as
 * active. processQueue checks the download setting and the network type, syncs folder and item
 * data, and marks each missing file with an open timestamp. drainOpenItems then fetches the marked
 * items, newest first, through downloadItem. Progress is pushed to the main activity, and a
 * folder's dnld_ts is stamped only when a scan finds all of its files already on disk.
 */
package app.store

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import prcj.common.Appl
import worker.HandlerRegistry
import worker.Worker
import java.io.File

class PhotoShareDownloader(context: Context)
    : Worker(context)
{
    /**
     * Set on the first processQueue call. downloadItem reads it, so processQueue must run first on
     * this instance; otherwise reading the uninitialized lateinit throws.
     */
    lateinit var mediaDir: String

    companion object {
        private var actionKey = "PhotoShareDownload"
        private var maxConcurrent: Int = 1
        fun getActiveCount() = activeCount
        fun getMaxConcurrent() = maxConcurrent

        init {
            // Registers onReceive under actionKey when the companion is first initialized, so the
            // handler exists only after the class has been touched.
            HandlerRegistry.handlers[actionKey] = { context, map -> onReceive(context, map) }
        }

        private var activeCount = 0
        fun onReceive(context: Context, map: HashMap<String, Any>?) {
            try {
                // A null map is accepted, but a map without an action returns without starting a
                // worker. A non-string action throws, and the catch below logs it.
                if (map != null) {
                    val action = map["action"] as String?
                    if (action == null) return
                }
                // With maxConcurrent at 1, a worker starts only when activeCount is 0; otherwise
                // the request is dropped, not queued. activeCount changes only through the
                // onWorkerStarted and onWorkerStopped overrides.
                if (getActiveCount() < getMaxConcurrent())
                    GlobalScope.launch(Dispatchers.IO) { PhotoShareDownloader(context).run() }
            }
            catch (e: Throwable) {
                AppUtils.logException(e)
            }
        }
    }

    override fun onWorkerStopped() { activeCount-- }
    override fun onWorkerStarted() { activeCount++ }

    override fun processQueue() {
        if (!::mediaDir.isInitialized)
            mediaDir = AppUtils.getExternalMediaDir(context, "PhotoShare").data as String
        var message = "Download finish"
        val db = AppHelper.getDatabase(context)
        val syncSettings = db.settings().getMap("profile")
        if (syncSettings == null) return
        val syncFlg = AppUtils.getInt(syncSettings, "dnld_flg")
        // dnld_flg holds the highest connection level allowed, and 0 turns downloads off.
        if (syncFlg == 0)
            message = "Download is off"
        else {
            val info = AppUtils.getNetworkInfo(context)
            val connected = AppUtils.getBoolean(info, "connected")
            if (!connected) message = "Not connected to internet"
            else {
                // 1 = wifi, 2 = mobile, 3 = roaming
                val connectionLevel = if (AppUtils.getString(info, "type") == "wifi") 1
                    else if (!AppUtils.getBoolean(info, "roaming")) 2
                    else 3
                // Example: dnld_flg 2 allows wifi (1) and non-roaming mobile (2), but roaming
                // gives 3, which is greater than 2, so nothing is downloaded.
                if (connectionLevel > syncFlg) message = "Download is off connectionLevel: $connectionLevel syncFlg: $syncFlg"
                else {
                    PhotoShareSync.syncFolders(db, true)
                    PhotoShareSync.syncItems(db, null, true)
                    // Items marked on an earlier run are fetched before any new folders are
                    // scanned.
                    drainOpenItems(db)
                    // Selects folders allowed at this connection level whose last download stamp
                    // is older than their ps_fldr ts, most recently opened first.
                    val folders = PsdFolderRow.query(db, "Where dnld_flg >= $connectionLevel And dnld_ts < (Select ts From ps_fldr Where ps_fldr.id = psd_fldr.id) Order By open_ts desc")
                    if (folders.size == 0) message = "Nothing to download"
                    else {
                        for (folderRow in folders) {
                            val folderRecord = FolderRecord.findById(db, folderRow.id)!!
                            AppUtils.logError("Downloading ${folderRow.id}")
                            var downloaded = true
                            val items = PsItemRow.query(db, "Where id In (Select itm_id From ps_fldr_itm Where fldr_id = ${folderRow.id})")
                            for (item in items) {
                                if (item.fileId == null) continue
                                val path = mediaDir + "/" + item.key
                                val psdItemRow = PsdItemRow.findById(db, item.id)
                                // A stored revision that differs from the item's revision means
                                // the remote file changed; the local file and its thumbnail are
                                // removed so it is fetched again.
                                if (psdItemRow != null && item.rev != null && psdItemRow.rev != null && psdItemRow.rev != 0 && psdItemRow.rev != item.rev) {
                                    File(path).delete()
                                    val folder = AppUtils.getExternalFilesDir(Appl.appContext, "cache_thumb")
                                    val pathT = "$folder/${item.id}.jpg"
                                    File(pathT).delete()
                                }
                                if (!File(path).exists()) {
                                    // A missing file keeps this folder unstamped and marks the
                                    // item with the current time, which queues it for
                                    // drainOpenItems after the loop.
                                    downloaded = false
                                    var itemRow = PsdItemRow.findById(db, item.id)
                                    if (itemRow == null) {
                                        itemRow = PsdItemRow()
                                        itemRow.id = item.id
                                    }
                                    itemRow.openTs = AppUtils.getUnixTime()
                                    itemRow.save(db)
                                }
                            }
                            // The folder is stamped as downloaded only when every item with a file id
                            // was already on disk during this scan.
                            if (downloaded) {
                                // Copying the folder's ts into dnldTs drops the folder from the
                                // query above until its ts changes again.
                                folderRow.dnldTs = folderRecord.ts
                                folderRow.save(db)
                                AppUtils.logError("Downloaded ${folderRow.id}")
                            }
                        }

                        // Downloads the items marked during this scan.
                        drainOpenItems(db)
                    }
                }
            }
        }
        AppUtils.logError(message)
    }

    /**
     * Returns the driveApi failure unchanged, or a success whose data says whether the file is now
     * complete. If the file is already present, its open mark is cleared and done 100 is reported;
     * otherwise the download runs and its progress map goes to the activity with the item id
     * added.
     */
    fun downloadItem(db: Database, psItm: PsItemRow): Result {
        var done = false
        val path = mediaDir + "/" + psItm.key
        if (File(path).exists()) {
            val itemRow = PsdItemRow.findById(db, psItm.id)
            if (itemRow != null) {
                itemRow.openTs = 0
                itemRow.save(db)
            }
            val progress = hashMapOf<String, Any>("id" to psItm.id, "done" to 100, "path" to path)
            sendToActivity("downloadItem", progress)
            done = true
        }
        else {
            val dnldRes = GooglePlugin.driveApi.downloadFile(psItm.acctId, psItm.fileId!!, path, true)
            if (!dnldRes.isSuccess()) return dnldRes
            val progress = dnldRes.data as HashMap<String, Any>
            // A successful call that has not reached 100 leaves the row open, so drainOpenItems
            // calls this again for the same item.
            done = (progress["done"] == 100)
            progress["id"] = psItm.id
            sendToActivity("downloadItem", progress)
            if (done) {
                // A finished download saves rev and seq but not openTs. The next drainOpenItems
                // pass finds the file present and clears the mark through the branch above.
                var itemRow = PsdItemRow.findById(db, psItm.id)
                if (itemRow == null) {
                    itemRow = PsdItemRow()
                    itemRow.id = psItm.id
                }
                // The revision is saved so a later change in rev triggers a re-download. seq
                // holds the file's modification time in seconds.
                itemRow.rev = psItm.rev
                val ts = (File(path).lastModified() / 1000).toInt()
                itemRow.setSeq(ts)
                itemRow.save(db)
            }
        }
        return Result.successWithData(done)
    }

    /**
     * Queries again on every pass and handles only the newest open row, so rows marked while it
     * runs are picked up too. It stops once no row has open_ts above 0.
     */
    fun drainOpenItems(db: Database): Result {
        while (true) {
            val rows = PsdItemRow.query(db, "Where open_ts > 0 Order By open_ts desc")
            if (rows.size == 0) break
            val row = rows[0]

            val psItemRow = PsItemRow.findById(db, row.id)
            if (psItemRow == null)
                // An open row whose item no longer exists is deleted from psd_itm.
                db.execute("Delete From psd_itm Where id = ${row.id}")
            else if (psItemRow.fileId == null) {
                // Items without a file id cannot be downloaded, so only their open mark is cleared.
                row.openTs = 0
                row.save(db)
            } else if (!downloadItem(db, psItemRow).isSuccess()) {
                // A failed download clears its open mark, so the loop goes on; the next run marks
                // the item again while its file is missing.
                row.openTs = 0
                row.save(db)
            }
        }
        return Result.success()
    }

    /**
     * Does nothing when no main activity is available. Any exception from the call is logged
     * instead of being thrown into the download loop.
     */
    fun sendToActivity(methodName: String, map: HashMap<String, Any>) {
        try {
            if (AppHelper.getMainActivity(context) == null)
                return
            AppHelper.getMainActivity(context)!!.invokeFlutterMethod(methodName, map)
        }
        catch (e: Throwable) {
            val msg = e.message
            AppUtils.logError(msg)
        }
    }
}
