/*
 * Two branch modes, normal and hotfix, with no behaviour attached here.
 */
package com.garrorio.intellij.plugins.icomposer.settings

enum class BranchMode {
    NORMAL,
    HOTFIX
}
