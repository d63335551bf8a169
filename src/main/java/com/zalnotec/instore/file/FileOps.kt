package com.zalnotec.instore.file

import android.content.Context
import android.net.Uri
import android.os.Environment
import com.zalnotec.instore.file.model.Directory
import com.zalnotec.instore.util.encodeToBase64String
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream

/**
 * File work in the folders Directory names: APPLICATION is the app's own files, DATA its folder on
 * shared storage, PERSISTENT the shared storage itself, which outlives the app. Every failure is an
 * Error with its reason.
 */
class FileOps(private val context: Context) {

    private fun folder(directory: String): File = when (Directory.from(directory)) {
        Directory.APPLICATION -> context.filesDir
        Directory.DATA -> context.getExternalFilesDir(null) ?: throw IllegalStateException("Shared storage is unavailable")
        Directory.PERSISTENT -> Environment.getExternalStorageDirectory()
    }

    private fun <T> attempt(block: () -> T): Result<T, SimpleError> = try {
        Result.Ok(block())
    } catch (e: Exception) {
        Result.Error(e.message ?: e.toString())
    }

    private fun file(directory: String, fileName: String) = File(folder(directory).apply { mkdirs() }, fileName)

    fun getFileNamesInDirectory(directory: String) = attempt { folder(directory).list()?.sorted() ?: emptyList() }

    fun getDirectoryUrl(directory: String): String = Uri.fromFile(folder(directory)).toString()

    fun writeToFile(directory: String, fileName: String, data: String) =
        attempt { file(directory, fileName).writeText(data) }

    /**
     * Appends one chunk to fileName.extension, so a file sent in chunks is written whole in order.
     */
    fun writeToChunkedFile(directory: String, fileName: String, extension: String, data: String) =
        attempt { file(directory, "$fileName.$extension").appendText(data) }

    fun writeBytesToFile(directory: String, fileName: String, data: ByteArray) =
        attempt { file(directory, fileName).writeBytes(data) }

    fun readFile(directory: String, fileName: String) = attempt { file(directory, fileName).readText() }

    /**
     * The file's bytes gzipped, in Base64.
     */
    fun readFileCompressed(directory: String, fileName: String) = attempt {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(file(directory, fileName).readBytes()) }
        bytes.toByteArray().encodeToBase64String()
    }

    fun removeFile(directory: String, fileName: String) = attempt {
        val target = file(directory, fileName)
        if (!target.delete()) throw IllegalStateException("Could not remove ${target.name}")
    }
}
