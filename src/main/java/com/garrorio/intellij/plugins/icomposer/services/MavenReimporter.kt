/*
 * Declares a single reimport operation, with no arguments or result, for implementers to supply.
 */
package com.garrorio.intellij.plugins.icomposer.services

interface MavenReimporter {
    fun reimport()
}
