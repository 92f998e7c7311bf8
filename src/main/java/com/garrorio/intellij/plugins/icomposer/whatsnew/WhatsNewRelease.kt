/*
 * Data class for one release: a version, a date that may be null, and its list of sections.
 */
package com.garrorio.intellij.plugins.icomposer.whatsnew

data class WhatsNewRelease(
    val version: String,
    val date: String?,
    val sections: List<WhatsNewSection>,
)
