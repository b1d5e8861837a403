package com.quadatra.widgets

// Int-to-Long mappers used by the grid and list nodes.
private fun gridNodeLambda103(i: Int) = i.toLong()
private fun listNodeLambda96(i: Int) = i.toLong()

// Throws any Throwable without declaring it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // T is erased, so this cast never fails at runtime.
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}
