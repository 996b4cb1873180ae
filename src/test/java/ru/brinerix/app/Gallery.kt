/*
 * Serves media rows from the companion map to the app under test. query lists the rows of the
 * URI's kind whose id is above the first selection argument. openFile copies one row's bytes into
 * a temp file and opens it read-only. Tests fill rows, and may set onOpen, before a run; both live
 * in the companion, so they outlast any one provider instance.
 */
package ru.brinerix.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** Stands in for the phone's MediaStore ("media"): rows by kind, each with its file's bytes (null: vanished). */
class Gallery : ContentProvider() {
    /**
     * size defaults to the byte count, or 0 for a vanished file; giving it apart from bytes lets a
     * row report more than it holds.
     */
    class Row(val id: Long, val name: String, val bytes: ByteArray?, val added: Long, val taken: Long = 0, val size: Int = bytes?.size ?: 0)

    companion object {
        /** Rows of "images" and "video", by ascending id. */
        val rows = HashMap<String, List<Row>>()
        /** Called as a file is opened for upload. */
        var onOpen: (Row) -> Unit = {}
    }

    /**
     * The second path segment picks the kind; an unknown kind gives an empty list, not an error.
     */
    private fun rows(uri: Uri) = rows[uri.pathSegments[1]].orEmpty()

    override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
        MatrixCursor(columns).apply {
            // Only args[0] is read, as an exclusive lower bound: args of ["40"] give ids 41 and
            // up. The where and order arguments are ignored.
            for (r in rows(uri).filter { it.id > args!![0].toLong() }) {
                val values = mapOf("_id" to r.id, "_display_name" to r.name, "_size" to r.size, "date_added" to r.added, "datetaken" to r.taken)
                addRow(columns!!.map { values[it] })
            }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows(uri).first { it.id == ContentUris.parseId(uri) }
        // onOpen runs before the null check, so a hook still fires for a vanished file, which then
        // throws FileNotFoundException.
        onOpen(row)
        val file = File.createTempFile("media", null).apply { writeBytes(row.bytes ?: throw FileNotFoundException(row.name)) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
}
