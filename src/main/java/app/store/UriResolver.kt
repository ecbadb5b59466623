package app.store

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

/** Resolves a document tree picked with ACTION_OPEN_DOCUMENT_TREE to its file path. */
class UriResolver(private val context: Context) {
    fun resolve(treeUri: Uri?): String? {
        if (treeUri == null) return null
        // The tree's document id is "<volume>:<path>", e.g. "primary:DCIM/Camera"
        val parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", limit = 2)
        // Only the "primary" volume maps to shared storage; any other volume id is taken as a
        // folder of that name under /storage.
        val root = if (parts[0] == "primary") Environment.getExternalStorageDirectory().path else "/storage/${parts[0]}"
        // A bare volume such as "primary:" gives the volume root, with no trailing slash.
        return if (parts.size < 2 || parts[1].isEmpty()) root else "$root/${parts[1]}"
    }
}
