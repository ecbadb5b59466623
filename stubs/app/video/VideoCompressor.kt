// Plain stand-in for the video transcoder (no served package transcodes video here, and a
// transcoder would outgrow its callers): it writes the input to the output unchanged, reports
// progress to 100 and returns 1 as a finished compression does.
package video

import java.io.File

class VideoCompressor {
    fun interface ProgressListener {
        fun onProgress(percent: Float)
    }

    fun compress(pathIn: String, pathOut: String, quality: Int, listener: ProgressListener): Int {
        val input = File(pathIn).readBytes()
        val step = maxOf(1, input.size / 4)
        File(pathOut).outputStream().use { out ->
            var done = 0
            while (done < input.size) {
                val n = minOf(step, input.size - done)
                out.write(input, done, n)
                done += n
                listener.onProgress(done * 100f / input.size)
            }
        }
        return 1
    }
}
