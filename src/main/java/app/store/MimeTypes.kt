/*
 * Maps file extensions to MIME types through one fixed table, built when the object is first used
 * and read through extensionMap.
 */
package app.store

object MimeTypes {
    /**
     * Keys are lower-case extensions without the dot, so a caller must lower-case the extension
     * and strip the dot before looking it up; an extension not listed gives null. Several keys
     * share one type, such as jpg and jpeg or mid and midi, so the table cannot be turned around
     * without losing keys.
     */
    private val map = hashMapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "heic" to "image/heic",
        "heif" to "image/heif", "webp" to "image/webp", "bmp" to "image/bmp", "gif" to "image/gif",
        "tif" to "image/tiff", "tiff" to "image/tiff", "svg" to "image/svg+xml",
        "mp3" to "audio/mpeg", "aac" to "audio/aac", "wav" to "audio/wav", "ogg" to "audio/ogg",
        "wma" to "audio/x-ms-wma", "m4a" to "audio/mp4", "opus" to "audio/opus", "flac" to "audio/flac",
        "amr" to "audio/amr", "mid" to "audio/midi", "midi" to "audio/midi", "aiff" to "audio/x-aiff",
        "mp4" to "video/mp4", "mkv" to "video/x-matroska", "mov" to "video/quicktime", "avi" to "video/x-msvideo",
        "webm" to "video/webm", "3gp" to "video/3gpp", "3gpp" to "video/3gpp", "m4v" to "video/x-m4v",
        "mpeg" to "video/mpeg", "mpg" to "video/mpeg", "wmv" to "video/x-ms-wmv", "flv" to "video/x-flv", "ts" to "video/mp2t",
        "pdf" to "application/pdf", "txt" to "text/plain", "htm" to "text/html", "html" to "text/html",
        "json" to "application/json", "xml" to "text/xml", "csv" to "text/csv", "rtf" to "application/rtf",
        "doc" to "application/msword", "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel", "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint", "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "zip" to "application/zip", "7z" to "application/x-7z-compressed", "rar" to "application/vnd.rar",
        "gz" to "application/gzip", "apk" to "application/vnd.android.package-archive"
    )

    /** Extension (lower case) to MIME type. */
    fun extensionMap(): Map<String, String> = map
}
