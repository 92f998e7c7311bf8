/*
 * Holds file counts for a node; its summary text shows only the selected count against the total.
 */
package com.garrorio.intellij.plugins.icomposer.ui

/**
 * 节点统计数据
 */
data class NodeStatistics(
    val totalFiles: Int,
    val selectedFiles: Int,
    val addedFiles: Int,
    val modifiedFiles: Int,
    val deletedFiles: Int
) {
    /**
     * 获取统计摘要文本
     */
    fun getSummaryText(): String {
        // For example, 3 selected of 10 gives "Selected: 3/10 files".
        return "Selected: $selectedFiles/$totalFiles files"
    }
}
