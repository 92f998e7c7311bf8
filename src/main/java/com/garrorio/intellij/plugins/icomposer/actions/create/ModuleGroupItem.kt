/*
 * Holds a module and a group by id and name; toString renders "moduleName-groupName".
 */
package com.garrorio.intellij.plugins.icomposer.actions.create

data class ModuleGroupItem(val moduleId: Long, val moduleName: String,
                           val groupId: Long, val groupName: String) {
    override fun toString(): String {
        return "$moduleName-$groupName"
    }
}
