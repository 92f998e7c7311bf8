/*
 * Holds the MC server URL, token, user name and tenant code.
 */
package com.garrorio.intellij.plugins.icomposer.settings

data class McConfig(
  var url: String = "",
  var token: String = "",
  var userName: String = "",
  var tenantCode: String = ""
)
