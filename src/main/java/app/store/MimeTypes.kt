package app.store

object MimeTypes {
    private val map = hashMapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "heic" to "image/heic",
        "heif" to "image/heif", "webp" to "image/webp", "bmp" to "image/bmp",
        "mp3" to "audio/mpeg", "aac" to "audio/aac", "wav" to "audio/wav", "ogg" to "audio/ogg",
        "wma" to "audio/x-ms-wma", "m4a" to "audio/mp4", "opus" to "audio/opus", "flac" to "audio/flac",
        "mp4" to "video/mp4", "mkv" to "video/x-matroska", "mov" to "video/quicktime", "avi" to "video/x-msvideo",
        "webm" to "video/webm", "3gp" to "video/3gpp", "3gpp" to "video/3gpp", "m4v" to "video/x-m4v",
        "pdf" to "application/pdf", "txt" to "text/plain", "zip" to "application/zip"
    )

    /** Extension (lower case) to MIME type. */
    fun extensionMap(): Map<String, String> = map
}
