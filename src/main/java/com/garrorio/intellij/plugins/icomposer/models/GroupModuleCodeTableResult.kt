/*
 * Pairs two lists of code-table items, one for modules and one for groups.
 */
package com.garrorio.intellij.plugins.icomposer.models

data class GroupModuleCodeTableResult (
    val moduleCodeTable: List<CodeTableItem>,
    val groupCodeTable: List<CodeTableItem>
)
