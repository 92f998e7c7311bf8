/*
 * Sorts response model items by lowercased name, so "alpha" precedes "Zeta", which a plain
 * comparison reverses.
 */
package com.garrorio.intellij.plugins.icomposer.actions.create

import java.util.Comparator

class ResponseModelNameComparator : Comparator<AddApiDialog.DataModelItem> {
    override fun compare(item1: AddApiDialog.DataModelItem, item2: AddApiDialog.DataModelItem): Int {
        return compareValues(item1.name.lowercase(), item2.name.lowercase())
    }
}
