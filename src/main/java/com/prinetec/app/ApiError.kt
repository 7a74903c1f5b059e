/*
 * Carries the HTTP status, or 0 for an unparseable server URL, plus a message.
 */
package com.prinetec.app

class ApiError(val code: Int, message: String) : Exception(message)
