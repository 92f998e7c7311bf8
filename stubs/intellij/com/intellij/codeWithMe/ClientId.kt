// Stand-in for the IntelliJ Platform's com.intellij.codeWithMe.ClientId (see README: stubs/intellij).
package com.intellij.codeWithMe

/** The client a call runs for; the stand-in has only the local one, "Host". */
class ClientId(val value: String) {
    override fun toString(): String = value

    companion object {
        @JvmStatic
        val currentOrNull: ClientId? = ClientId("Host")
    }
}
