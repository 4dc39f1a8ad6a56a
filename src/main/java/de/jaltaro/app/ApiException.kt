/*
 * Exception that carries a numeric status alongside its message text.
 */
package de.jaltaro.app

class ApiException(message: String, val status: Int) : Exception(message)
