package ru.brinerix.app

/** Версия приложения. */
internal object BuildConfigVersion { const val NAME = "0.1.1" }
