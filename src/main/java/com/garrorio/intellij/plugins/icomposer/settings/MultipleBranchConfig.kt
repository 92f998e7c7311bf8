/*
 * Holds branch mode, an enabled flag, git address, branch name and a string-to-string repository
 * map.
 */
package com.garrorio.intellij.plugins.icomposer.settings

data class MultipleBranchConfig(
  var mode: BranchMode = BranchMode.NORMAL,
  var enabled: Boolean = false,
  var gitAddress: String = "",
  var branchName: String = "",
  var gitRepositories: MutableMap<String, String> = mutableMapOf()
)
