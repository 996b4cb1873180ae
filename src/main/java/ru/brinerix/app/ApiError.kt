/*
 * HTTP status plus message; as an IOException, upload's catch handles it.
 */
package ru.brinerix.app

import java.io.IOException

class ApiError(val status: Int, message: String) : IOException(message)
