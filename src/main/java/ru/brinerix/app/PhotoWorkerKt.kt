@file:JvmName("PhotoWorkerKt")

package ru.brinerix.app

/**
 * Items per run across both kinds. A full batch queues an immediate follow-up.
 */
const val BATCH = 40
/**
 * Top folder that holds the month folders.
 */
const val ROOT_FOLDER = "Фото с телефона"
