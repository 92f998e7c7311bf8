/*
 * Orders dialog data model items by lowercased name, so "apple" sorts before "Banana".
 */
package com.garrorio.intellij.plugins.icomposer.actions.create

import java.util.Comparator

class DataModelNameComparator : Comparator<AddApiDialog.DataModelItem> {
    override fun compare(item1: AddApiDialog.DataModelItem, item2: AddApiDialog.DataModelItem): Int {
        return compareValues(item1.name.lowercase(), item2.name.lowercase())
    }
}
