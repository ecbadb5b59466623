/*
 * Wraps zip4j to store text in password-protected zip archives and read it back. encryptToBytes
 * and extractText round-trip a string through one scratch file in the cache_content directory,
 * using writeEntry and readEntryText. The other helpers create, open or check archives at paths
 * the caller gives. A wrong password makes extractText return null and verifyPassword return
 * false. It is detected either by zip4j's WRONG_PASSWORD type or by an IOException message
 * containing "Wrong Password?", and any other error propagates.
 */
package app.store

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import prcj.common.Appl
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

object ZipCache {

    fun encryptToBytes(data: String, password: String): ByteArray {
        // Uses the same scratch path as extractText. The archive is built on disk, read back whole
        // and then deleted, so the returned bytes are a complete encrypted zip.
        val master = AppUtils.getExternalFilesDir(Appl.appContext, "cache_content") + "/temp.zip4j"
        val zipFile = File(master)
        writeEntry(zipFile.path, "temp", password, data, deleteExisting = true)
        val encrypted = zipFile.readBytes()
        zipFile.delete()
        return encrypted
    }

    fun extractText(data: ByteArray, password: String): String? {
        val master = AppUtils.getExternalFilesDir(Appl.appContext, "cache_content") + "/temp.zip4j"
        val zipFile = File(master)
        zipFile.writeBytes(data)
        // The !! turns a missing "temp" entry into an exception. The scratch file is deleted only
        // after a successful read.
        return try { readEntryText(zipFile.path, "temp", password).also { zipFile.delete() }!! }
               catch (e: ZipException) { if (e.type == ZipException.Type.WRONG_PASSWORD) null else throw e }
               catch (e: IOException) { if (e.message?.contains("Wrong Password?") == true) null else throw e }
    }

    // ===== Shared ZIP utilities =====
    fun writeEntry(zipPath: String, entryName: String, password: String?, entryData: String, deleteExisting: Boolean) {
        val file = File(zipPath)
        // When deleteExisting is false, zip4j adds the entry to any archive already at this path.
        if (deleteExisting) file.delete()
        val zip = if (password != null) ZipFile(file.absolutePath, password.toCharArray())
                  else ZipFile(file.absolutePath)
        val params = ZipParameters().apply {
            setFileNameInZip(entryName)
            // Entries are AES-encrypted only when a password is given; otherwise they are stored
            // unencrypted.
            if (password != null) { setEncryptFiles(true); setEncryptionMethod(EncryptionMethod.AES) }
        }
        zip.addStream(entryData.toByteArray(Charsets.UTF_8).inputStream(), params)
    }

    fun readEntryBytes(zipPath: String, entryName: String, password: String?): ByteArray? {
        val input = openEntryStream(zipPath, entryName, password) ?: return null
        return AppUtils.readAllBytes(input).also { try { input.close() } catch (e: Exception) {} }
    }

    fun readEntryText(zipPath: String, entryName: String, password: String?): String? =
        readEntryBytes(zipPath, entryName, password)?.let { String(it, Charsets.UTF_8) }

    fun openEntryStream(zipPath: String, entryName: String, password: String?): InputStream? {
        val zip = ZipFile(zipPath)
        // The password is applied only to archives zip4j reports as encrypted; for plain archives
        // it is ignored.
        if (zip.isEncrypted && password != null) zip.setPassword(password.toCharArray())
        val header = zip.getFileHeader(entryName) ?: run { AppUtils.logError("$entryName not found in $zipPath"); return null }
        return zip.getInputStream(header)
    }

    fun isEncrypted(zipPath: String): Boolean = ZipFile(zipPath).isEncrypted

    fun verifyPassword(zipPath: String, entryName: String, password: String?): Boolean {
        // Reads the entry through to the end so that any decryption error surfaces. A missing
        // entry makes !! throw instead of returning false.
        return try { openEntryStream(zipPath, entryName, password)!!.use { it.copyTo(ByteArrayOutputStream()) }; true }
        catch (e: ZipException) { if (e.type == ZipException.Type.WRONG_PASSWORD) false else throw e }
        catch (e: IOException) { if (e.message?.contains("Wrong Password?") == true) false else throw e }
    }

    /** AES-encrypts a file into a new zip at outPath, then deletes the original file. */
    @Throws(FileNotFoundException::class)
    fun encryptFile(inPath: String, outPath: String, password: String) {
        // Removes any earlier output, so the new archive holds only the single "data" entry.
        File(outPath).delete()
        val zip = ZipFile(outPath, password.toCharArray())
        val params = ZipParameters().apply { setFileNameInZip("data"); setEncryptFiles(true); setEncryptionMethod(EncryptionMethod.AES) }
        // The input stream is closed before the original file is deleted.
        FileInputStream(inPath).use { zip.addStream(it, params) }
        File(inPath).delete()
    }
}
