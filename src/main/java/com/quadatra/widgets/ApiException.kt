/*
 * Carries the HTTP status code alongside the error message Api raises.
 */
package com.quadatra.widgets

class ApiException(val code: Int, message: String) : Exception(message)
