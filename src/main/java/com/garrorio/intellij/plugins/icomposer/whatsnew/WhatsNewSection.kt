/*
 * Data class for one titled section of a release, holding a list of item strings.
 */
package com.garrorio.intellij.plugins.icomposer.whatsnew

data class WhatsNewSection(
    val title: String,
    val items: List<String>,
)
