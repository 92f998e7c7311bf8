/*
 * A mutable tree node for changed files and directories, holding a selection flag per node and its
 * children in insertion order. Selection flows down the whole subtree through
 * setSelectedRecursively and up one level through updateParentSelection. getSelectedFiles and
 * getStatistics walk the subtree depth-first and count only file nodes. As a data class, its
 * equals and hashCode include the mutable isSelected and children, so they change as the tree
 * changes.
 */
package com.garrorio.intellij.plugins.icomposer.ui

import com.garrorio.intellij.plugins.icomposer.models.ChangeType
import com.garrorio.intellij.plugins.icomposer.models.ChangedFile

data class FileTreeNode(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val changeType: ChangeType? = null,
    val changedFile: ChangedFile? = null,
    var isSelected: Boolean = false,
    val children: MutableList<FileTreeNode> = mutableListOf()
) {

    fun isFile(): Boolean = !isDirectory

    fun getDisplayText(): String {
        return if (isDirectory) {
            name
        } else {
            val changeIndicator = when (changeType) {
                ChangeType.ADDED -> " [+]"
                ChangeType.MODIFIED -> " [M]"
                ChangeType.DELETED -> " [-]"
                null -> ""
            }
            "$name$changeIndicator"
        }
    }

    fun addChild(child: FileTreeNode) {
        children.add(child)
    }

    fun findChild(name: String): FileTreeNode? {
        return children.find { it.name == name }
    }

    fun getSelectedFiles(): List<ChangedFile> {
        val result = mutableListOf<ChangedFile>()
        // Only file nodes that carry a ChangedFile are collected; a directory's own isSelected
        // flag plays no part, so the result depends only on the files' flags.
        if (!isDirectory && isSelected && changedFile != null) {
            result.add(changedFile)
        }
        children.forEach { result.addAll(it.getSelectedFiles()) }
        return result
    }

    fun setSelectedRecursively(selected: Boolean) {
        isSelected = selected
        children.forEach { it.setSelectedRecursively(selected) }
    }

    /**
     * Looks only at direct file children, not nested directories; with no file children the flag
     * is left unchanged. E.g. two files, one unselected, gives false.
     */
    fun updateParentSelection() {
        if (isDirectory) {
            val fileChildren = children.filter { it.isFile() }
            if (fileChildren.isNotEmpty()) {
                isSelected = fileChildren.all { it.isSelected }
            }
        }
    }

    fun getStatistics(): NodeStatistics {
        var totalFiles = 0
        var selectedFiles = 0
        var addedFiles = 0
        var modifiedFiles = 0
        var deletedFiles = 0

        fun countRecursively(node: FileTreeNode) {
            if (node.isFile()) {
                totalFiles++
                if (node.isSelected) {
                    selectedFiles++
                }
                when (node.changeType) {
                    ChangeType.ADDED -> addedFiles++
                    ChangeType.MODIFIED -> modifiedFiles++
                    ChangeType.DELETED -> deletedFiles++
                    null -> {}
                }
            }
            node.children.forEach { countRecursively(it) }
        }

        countRecursively(this)
        return NodeStatistics(totalFiles, selectedFiles, addedFiles, modifiedFiles, deletedFiles)
    }
}
