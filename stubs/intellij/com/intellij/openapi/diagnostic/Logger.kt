// Stand-in for the IntelliJ Platform's com.intellij.openapi.diagnostic.Logger (see README: stubs/intellij).
package com.intellij.openapi.diagnostic

/** Writes to standard error; debug output is off. */
class Logger private constructor(private val category: String) {
    fun debug(message: String?) {}

    fun info(message: String?) = log("INFO", message, null)

    fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)

    fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String?, t: Throwable?) {
        System.err.println("$level - $category - $message")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic
        fun getInstance(cl: Class<*>): Logger = Logger(cl.name)
    }
}
