/*
 * Holds two auto-load flags, both off by default.
 */
package com.garrorio.intellij.plugins.icomposer.settings

data class OtherConfig(
  var autoLoadPom: Boolean = false,
  var autoLoadLingmaRules: Boolean = false
)
