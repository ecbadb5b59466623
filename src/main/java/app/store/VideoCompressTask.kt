/*
 * Compresses queued videos in a background worker and replaces each original with its compressed
 * copy when that copy is smaller. A registered handler starts a worker only when the active count
 * is under the limit. processQueue walks compress_queue, whose id column holds the input path.
 * After each file it zeroes the linked folder's upldTs and the item's ts, then removes the queue
 * entry.
 */
package app.store

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import prcj.common.Appl
import video.VideoCompressor
import worker.HandlerRegistry
import worker.Worker
import java.io.File

class VideoCompressTask(context: Context)
    : Worker(context)
{
    companion object {
        private var actionKey = "CompressVideo"
        private var maxConcurrent: Int = 1
        fun getActiveCount() = activeCount
        fun getMaxConcurrent() = maxConcurrent

        private var activeCount = 0

        init {
            HandlerRegistry.handlers[actionKey] = { context, map -> onReceive(context, map) }
        }

        fun onReceive(context: Context, map: HashMap<String, Any>?) {
            try {
                // Starts a worker only while activeCount is below maxConcurrent, which is 1; other
                // requests are dropped.
                if (getActiveCount() < getMaxConcurrent())
                    GlobalScope.launch(Dispatchers.IO) { VideoCompressTask(context).run() }
            }
            catch (e: Throwable) {
                AppUtils.logException(e)
            }
        }
    }

    override fun onWorkerStopped() { activeCount-- }
    override fun onWorkerStarted() { activeCount++ }

    override fun processQueue() {
        val dir = AppUtils.getExternalFilesDir(Appl.appContext, "cache_content")
        val db = AppHelper.getDatabase(context)
        for (row in db.query("Select id From compress_queue Order By id")) {
            val pathIn = row[0] as String
            // The output goes to cache_content under the input's file name with a VC prefix; for
            // example, a.mp4 becomes VCa.mp4 in that directory.
            val pathOut = "$dir/VC${File(pathIn).name}"
            val fileIn = File(pathIn)
            val fileOut = File(pathOut)
            try {
                val videoCompressor = VideoCompressor()
                var lastPercent = 0f
                // progress is logged only after it grew by more than 20
                val rv = videoCompressor.compress(pathIn, pathOut, 2,
                        VideoCompressor.ProgressListener {
                            // Example: a log line is written at 21, and the next one only above
                            // 41.
                            if (it - lastPercent > 20f) {
                                AppUtils.logError("Compress $pathIn - $it")
                                lastPercent = it
                            }
                        })
                // The original is overwritten only when compress returns 1 and the output is
                // smaller than the input.
                if (rv == 1 && fileOut.length() < fileIn.length()) {
                    AppUtils.logError("Compress $pathOut - Success")
                    fileOut.copyTo(fileIn, true)
                    fileOut.delete()
                }
            }
            catch (e: Throwable) {
                val msg = e.message
                AppUtils.logError(msg)
                // A failure drops the queue entry without touching the folder or item records.
                db.delete("compress_queue", pathIn)
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val rec = db.get("compress_queue", pathIn) as HashMap<String, Any>
            val folderId = AppUtils.getInt(rec, "fldrId")
            val itemId = AppUtils.getInt(rec, "itmId")
            // A zero id skips the matching record update.
            if (folderId != 0) {
                val record = PsdFolderRow.findById(db, folderId)
                if (record != null) {
                    record.upldTs = 0
                    record.save(db)
                }
            }
            if (itemId != 0) {
                val record = PsItemRow.findById(db, itemId)
                if (record != null) {
                    // fileSize takes the current file size, which is the compressed size if it was
                    // replaced; toInt truncates sizes above Int range.
                    record.fileSize = (File(pathIn).length().toInt())
                    record.ts = 0
                    record.save(db)
                }
            }
            // The entry is removed last, so if a record update throws, the row stays queued.
            db.delete("compress_queue", pathIn)
        }
    }
}
