/*
 * Turns a list of changed files into a FileTreeNode hierarchy for display and selection. buildTree
 * splits each slash-separated relative path and reuses or creates one directory node per segment,
 * so files sharing a prefix end up under the same directories. buildFlatTree instead hangs every
 * file directly under the root, keeping list order. In both, every file node starts selected and
 * carries its ChangedFile and change type, while directory nodes carry neither and start
 * unselected.
 */
package com.garrorio.intellij.plugins.icomposer.ui

import com.garrorio.intellij.plugins.icomposer.models.ChangedFile

object FileTreeBuilder {

    fun buildTree(changedFiles: List<ChangedFile>): FileTreeNode {
        val root = FileTreeNode("Changed Files", "", isDirectory = true)

        for (file in changedFiles) {
            addFileToTree(root, file)
        }

        return root
    }

    fun buildFlatTree(changedFiles: List<ChangedFile>): FileTreeNode {
        val root = FileTreeNode("Modified Files", "", isDirectory = true)

        for (file in changedFiles) {
            val fileName = file.relativePath.split('/').last()
            val fileNode = FileTreeNode(
                name = fileName,
                path = file.relativePath,
                isDirectory = false,
                changeType = file.changeType,
                changedFile = file,
                isSelected = true
            )
            root.addChild(fileNode)
        }

        return root
    }

    private fun addFileToTree(root: FileTreeNode, changedFile: ChangedFile) {
        val pathParts = changedFile.relativePath.split('/')
        var currentNode = root

        // Navigate/create directory nodes
        for (i in 0 until pathParts.size - 1) {
            val part = pathParts[i]
            // partPath is the prefix up to and including this segment, e.g. for "src/ui/A.kt" at i
            // = 1 it is "src/ui".
            val partPath = pathParts.take(i + 1).joinToString("/")

            // Lookup is by name among the current node's direct children only, so equal segment
            // names under different parents give separate nodes.
            val existingNode = currentNode.findChild(part)
            if (existingNode != null) {
                currentNode = existingNode
            } else {
                val newNode = FileTreeNode(part, partPath, isDirectory = true)
                currentNode.addChild(newNode)
                currentNode = newNode
            }
        }

        // Add the file node
        val fileName = pathParts.last()
        val fileNode = FileTreeNode(
            name = fileName,
            path = changedFile.relativePath,
            isDirectory = false,
            changeType = changedFile.changeType,
            changedFile = changedFile,
            isSelected = true
        )
        currentNode.addChild(fileNode)
    }
}
