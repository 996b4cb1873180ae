/*
 * Runs PhotoWorker against the Gallery provider and a StorageStub. Each test fills Gallery.rows
 * and queues a run. It then marks the run's constraints met through WorkManager's test driver and
 * waits until the run ends or is queued again. The checks read the Prefs status, the last id per
 * kind and the files the stub holds. With the stub's default of 4 part bytes, a file of 10 bytes
 * goes up in 3 parts of 4, 4 and 2.
 */
package ru.brinerix.app

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayInputStream
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.brinerix.app.Gallery.Row
import ru.brinerix.stub.StorageStub

@RunWith(RobolectricTestRunner::class)
class PhotoWorkerTest {
    private val march = 1773576000000L // 2026-03-15 12:00 UTC, in ms
    private val april = 1775822400L // 2026-04-10 12:00 UTC, in s
    private val prefs get() = Prefs(app)

    @Before fun setUp() {
        startWork()
        // Gallery answers content URIs with the "media" authority; its rows live in the companion
        // and are cleared before each test.
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        Gallery.rows.clear()
        prefs.enabled = true
    }

    /**
     * Signs in against the stub and stores the token, so runs are authenticated; quota defaults to
     * unlimited.
     */
    private fun stub(quota: Long = Long.MAX_VALUE) = StorageStub("me@mail.ru", "secret", quota = quota).also {
        prefs.token = Api(null).login("me@mail.ru", "secret", null, "test").getString("token")
    }

    /** Puts a one-byte file on the disk, as another device would. */
    private fun putFile(month: String, name: String, byte: Byte) = Api(prefs.token).run {
        upload(folder(month, folder(ROOT_FOLDER, null)), name, 1) { ByteArrayInputStream(byteArrayOf(byte)) }
    }

    /** Runs the queued one-off work, as WorkManager does once its network is there. */
    private fun run(id: UUID = PhotoWorker.schedule(app, now = true).let { works("photos-now").last().id }): WorkInfo {
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // A work replaced by its own follow-up is gone once it ends.
        val work = { WorkManager.getInstance(app).getWorkInfoById(id).get() }
        // The wait ends when the work has finished, has run and is ENQUEUED again for a retry, or
        // is gone (null gives true).
        waitFor { work()?.run { state.isFinished || runAttemptCount > 0 && state == WorkInfo.State.ENQUEUED } ?: true }
        // When the work was replaced, the newest "photos-now" work answers instead.
        return work() ?: works("photos-now").last()
    }

    @Test fun uploadsNewMediaIntoMonthFolders() = stub().use { stub ->
        putFile("2026-03", "old.jpg", 9)
        val big = ByteArray(10) { it.toByte() }
        // Rows with a taken time go to that month's folder; rows with taken 0 go to the month of
        // added.
        Gallery.rows["images"] = listOf(Row(1, "big.jpg", big, april, taken = march), Row(2, "old.jpg", byteArrayOf(1), april, march)) +
            (3L..41).map { Row(it, "p$it.jpg", byteArrayOf(it.toByte()), april) }
        Gallery.rows["video"] = listOf(Row(1, "v.mp4", byteArrayOf(7, 7, 7), april))
        run()
        // The first run stops after image id 40: 39 uploads, since old.jpg is already on the disk
        // and keeps its byte 9. Video is untouched, its last id still -1.
        assertTrue(prefs.status.startsWith("Загружено файлов: 39. "))
        assertEquals(40L, prefs.lastId("image"))
        assertEquals(-1L, prefs.lastId("video"))
        assertArrayEquals(big, stub.file(ROOT_FOLDER, "2026-03", "big.jpg"))
        assertArrayEquals(byteArrayOf(9), stub.file(ROOT_FOLDER, "2026-03", "old.jpg"))
        // The full batch queued a follow-up run, which takes the rest.
        val next = works("photos-now").single { it.state == WorkInfo.State.ENQUEUED }
        run(next.id)
        assertTrue(prefs.status.startsWith("Загружено файлов: 2. "))
        assertEquals(listOf(41L, 1L), listOf(prefs.lastId("image"), prefs.lastId("video")))
        // The follow-up takes image 41 and video 1, both into the added month's folder, so it
        // counts 2.
        assertArrayEquals(byteArrayOf(41), stub.file(ROOT_FOLDER, "2026-04", "p41.jpg"))
        assertArrayEquals(byteArrayOf(7, 7, 7), stub.file(ROOT_FOLDER, "2026-04", "v.mp4"))
        run()
        assertTrue(prefs.status.startsWith("Всё загружено. Проверено "))
    }

    @Test fun serverAndFileErrorsSetStatus() {
        // gone.jpg has no bytes, so opening it throws; raced.jpg is put on the disk while gone.jpg
        // is opened; short.jpg claims 4 bytes but holds 2.
        Gallery.rows["images"] = listOf(Row(1, "gone.jpg", null, april), Row(2, "raced.jpg", byteArrayOf(1), april),
            Row(3, "short.jpg", byteArrayOf(1, 2), april, size = 4))
        prefs.token = "t"
        val offline = run()
        // With no server reachable, the run is queued again for retry rather than failed.
        assertEquals(WorkInfo.State.ENQUEUED, offline.state)
        assertEquals("Нет связи с диском, попробуем позже", prefs.status)
        // Clears the retrying work so the next run starts on its own.
        WorkManager.getInstance(app).cancelAllWork()
        // With quota 6 and raced.jpg's 1 byte on the disk, short.jpg's 4 fit (1 + 4 = 5), but its
        // 2 sent bytes fail the stub's size check at complete.
        stub(quota = 6).use { stub ->
            // While the vanished file is tried, another device puts raced.jpg in the month folder.
            Gallery.onOpen = { if (it.name == "gone.jpg") putFile("2026-04", "raced.jpg", 5) }
            run()
            Gallery.onOpen = {}
            assertEquals("Размер не сходится", prefs.status)
            // Ids 1 and 2 count as done (vanished, and already present), while short.jpg (id 3) is
            // not passed, so the last id stays 2.
            assertEquals(2L, prefs.lastId("image"))
            assertNull(stub.file(ROOT_FOLDER, "2026-04", "short.jpg"))
            assertArrayEquals(byteArrayOf(5), stub.file(ROOT_FOLDER, "2026-04", "raced.jpg"))
            // The failed upload was dropped on the stub, leaving none open.
            assertEquals(0, stub.openUploads)
            Gallery.rows["images"] = listOf(Row(3, "big.jpg", ByteArray(8), april))
            // Id 3 is next after 2; 8 bytes plus the 1 on the disk make 9, over the quota of 6, so
            // the stub answers 507.
            run()
            assertEquals("На диске закончилось место. Автозагрузка продолжится, когда место появится", prefs.status)
            // The stub knows no such token and answers 401, after which the worker clears it.
            prefs.token = "revoked"
            run()
            assertEquals("Вход для автозагрузки отменён. Войдите снова", prefs.status)
            assertNull(prefs.token)
        }
    }

    @Test fun schedulesHourlyAndNowRunsOnlyWhileEnabledAndLoggedIn() {
        // Both works take UNMETERED from wifiOnly; the periodic one repeats every 3,600,000 ms,
        // one hour.
        prefs.wifiOnly = true
        PhotoWorker.schedule(app, now = true)
        val hourly = works("photos").single()
        assertEquals(3_600_000L, hourly.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.UNMETERED, hourly.constraints.requiredNetworkType)
        assertEquals(NetworkType.UNMETERED, works("photos-now").single().constraints.requiredNetworkType)
        // Logged out: the run does nothing, though there is new media.
        Gallery.rows["images"] = listOf(Row(1, "a.jpg", byteArrayOf(1), april))
        // Enabled but without a token, the run succeeds, uploads nothing and leaves the status
        // empty.
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        assertEquals("", prefs.status)
        prefs.enabled = false
        // Scheduling while disabled cancels the periodic work.
        PhotoWorker.schedule(app)
        assertEquals(WorkInfo.State.CANCELLED, works("photos").single().state)
    }
}
