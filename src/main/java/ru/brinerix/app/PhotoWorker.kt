/*
 * Uploads new photos and videos from the device's media store to a disk folder tree under
 * ROOT_FOLDER, with one subfolder per year and month, through WorkManager. schedule registers an
 * hourly job and can add an immediate one. Each run reads its settings from Prefs and collects up
 * to BATCH rows past the last stored id of each kind. It then uploads them and records each
 * handled id, so a later run resumes after it.
 */
package ru.brinerix.app

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Limit for images and videos together in one run; reaching it queues an immediate follow-up run.
 */
const val BATCH = 40
const val ROOT_FOLDER = "Фото с телефона"

class PhotoWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Uses the IO dispatcher because media queries, preference writes and API calls block. Only
     * unexpected exceptions return retry; every other outcome returns success.
     */
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        val prefs = Prefs(applicationContext)
        val token = prefs.token
        if (!prefs.enabled || token == null) return@withContext Result.success()
        val api = Api(token)
        val items = newMedia(prefs)
        if (items.isEmpty()) {
            prefs.status = "Всё загружено. Проверено " + now()
            return@withContext Result.success()
        }
        // An ApiError here ends the run through stop; any other failure is treated as no
        // connection and retried.
        val root = try {
            api.folder(ROOT_FOLDER, null)
        } catch (error: ApiError) {
            return@withContext stop(prefs, error)
        } catch (error: Exception) {
            prefs.status = "Нет связи с диском, попробуем позже"
            return@withContext Result.retry()
        }
        // Keyed by yyyy-MM: the folder id plus the names already in it, so each month folder is
        // listed once per run and names sent in this run are added to it.
        val folders = HashMap<String, Pair<Long, MutableSet<String>>>()
        var sent = 0
        for (item in items) {
            try {
                // Formatted in the device's default time zone from the capture time in
                // milliseconds.
                val month = SimpleDateFormat("yyyy-MM", Locale.ROOT).format(Date(item.taken))
                val (folderId, seen) = folders.getOrPut(month) {
                    val folder = api.folder(month, root)
                    folder to api.names(folder).toMutableSet()
                }
                // A name already in the folder skips the upload, but the id is still recorded
                // below.
                if (item.name !in seen) {
                    try {
                        // A null stream becomes FileNotFoundException, which the catch below
                        // ignores, so the item counts as handled without being sent.
                        api.upload(folderId, item.name, item.size) {
                            applicationContext.contentResolver.openInputStream(item.uri)
                                ?: throw FileNotFoundException(item.name)
                        }
                        seen.add(item.name)
                        sent++
                    } catch (error: ApiError) {
                        // 409: the file is already on the disk
                        if (error.status != 409) return@withContext stop(prefs, error)
                    } catch (error: FileNotFoundException) {
                    }
                }
                // Saving after each item lets a retried run skip rows already handled instead of
                // sending them again.
                prefs.setLastId(item.kind, item.id)
            } catch (error: ApiError) {
                if (error.status == 409) {
                    prefs.setLastId(item.kind, item.id)
                } else {
                    return@withContext stop(prefs, error)
                }
            } catch (error: FileNotFoundException) {
                prefs.setLastId(item.kind, item.id)
            } catch (error: Exception) {
                prefs.status = "Загрузка прервалась, продолжим позже"
                return@withContext Result.retry()
            }
        }
        prefs.status = "Загружено файлов: " + sent + ". " + now()
        // A full batch means more rows may remain. For example, 40 new images leave the videos for
        // the run queued here.
        if (items.size >= BATCH) schedule(applicationContext, now = true)
        Result.success()
    }

    /**
     * Stores a status text and returns success, so WorkManager does not retry and the hourly job
     * tries again later. A 401 also clears the token, so runs return early until a new token is
     * stored.
     */
    private fun stop(prefs: Prefs, error: ApiError): Result {
        prefs.status = when (error.status) {
            401 -> {
                prefs.token = null
                "Вход для автозагрузки отменён. Войдите снова"
            }
            507 -> "На диске закончилось место. Автозагрузка продолжится, когда место появится"
            else -> error.message ?: "Ошибка диска"
        }
        return Result.success()
    }

    /**
     * Queries images first, then videos, taking rows whose id is above the stored last id, in
     * ascending order, until BATCH rows are collected across both kinds.
     */
    private fun newMedia(prefs: Prefs): List<Media> {
        val found = ArrayList<Media>()
        val sources = listOf(
            "image" to MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "video" to MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        )
        for ((kind, source) in sources) {
            val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_TAKEN)
            val cursor = applicationContext.contentResolver.query(
                source, columns, MediaStore.MediaColumns._ID + " > ?",
                arrayOf(prefs.lastId(kind).toString()), MediaStore.MediaColumns._ID + " ASC"
            ) ?: continue
            cursor.use {
                while (it.moveToNext() && found.size < BATCH) {
                    val id = it.getLong(0)
                    // Rows with no display name are left out.
                    val name = it.getString(1) ?: continue
                    // When DATE_TAKEN is not positive, the added time in seconds is used. For
                    // example, added 5 becomes 5000 ms.
                    val shot = it.getLong(4)
                    val added = it.getLong(3)
                    // date_added is in seconds, datetaken in milliseconds
                    val taken = if (shot > 0) shot else added * 1000
                    val uri = ContentUris.withAppendedId(source, id)
                    found.add(Media(kind, id, uri, name, it.getLong(2), taken))
                }
            }
        }
        return found
    }

    private data class Media(val kind: String, val id: Long, val uri: Uri, val name: String,
                             val size: Long, val taken: Long)

    companion object {
        private const val PERIODIC = "photos"
        private const val NOW = "photos-now"

        private fun now(): String = SimpleDateFormat("dd.MM HH:mm", Locale.ROOT).format(Date())

        /**
         * Reads wifiOnly when the request is built, so a changed setting applies only after
         * schedule runs again.
         */
        private fun constraints(context: Context) = Constraints.Builder()
            .setRequiredNetworkType(
                if (Prefs(context).wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            )
            .build()

        /**
         * When the switch is off, only the hourly job is cancelled. Otherwise UPDATE keeps the
         * existing hourly job with fresh constraints, and REPLACE drops any pending immediate run
         * before enqueuing the new one.
         */
        fun schedule(context: Context, now: Boolean = false) {
            val work = WorkManager.getInstance(context)
            if (!Prefs(context).enabled) {
                work.cancelUniqueWork(PERIODIC)
                return
            }
            val periodic = PeriodicWorkRequest.Builder(PhotoWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(constraints(context))
                .build()
            work.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, periodic)
            if (now) {
                val quick = OneTimeWorkRequest.Builder(PhotoWorker::class.java)
                    .setConstraints(constraints(context))
                    .build()
                work.enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, quick)
            }
        }
    }
}
