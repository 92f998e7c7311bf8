/*
 * Compares the files under the project's src tree against a stored map of relative path to hash,
 * and reports each file as added, modified or deleted. detectChangedFiles picks the scan root from
 * the configured code source and collects files with a listed extension through scanFiles and
 * isRelevantFile. It then hands those files and the snapshot to analyzeChanges, which matches
 * paths and hashes and adds snapshot entries never seen locally as deletions.
 * detectChangesInBackground wraps that call in a progress task and delivers the result to a
 * callback on the UI thread. getFileChangeStatus applies the same path and hash rules to one file
 * without scanning.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.ChangeDetectionResult
import com.garrorio.intellij.plugins.icomposer.models.ChangeType
import com.garrorio.intellij.plugins.icomposer.models.ChangedFile
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * 文件变更检测服务
 * 负责检测本地文件与哈希快照之间的差异
 */
class ChangeDetectionService(private val projectService: IComposerProjectService) {
    
    /**
     * Instance logger shared by every method here, including the anonymous background task, which
     * reaches it through the enclosing instance.
     */
    private val LOG = Logger.getInstance(ChangeDetectionService::class.java)
    
    companion object {
        // Matched against the lowercased extension, so "Foo.KT" counts as relevant, but a file
        // with no extension never does.
        private val SUPPORTED_EXTENSIONS = setOf("groovy", "kt", "java", "xml")
    }
    
    /**
     * 检测源码目录下的所有文件变更
     */
    suspend fun detectChangedFiles(): ChangeDetectionResult = withContext(Dispatchers.IO) {
        try {
            LOG.info("Starting change detection")
            
            // 获取哈希快照
            val hashService = projectService.hashService
            // An empty snapshot ends the run before any scanning, so without a snapshot no file is
            // reported as added.
            val hashSnapshot = hashService.loadHashSnapshot()
            
            if (hashSnapshot.isEmpty()) {
                LOG.warn("No hash snapshot found, cannot detect changes")
                return@withContext ChangeDetectionResult(
                    changedFiles = emptyList(),
                    totalFiles = 0,
                    addedFiles = 0,
                    modifiedFiles = 0,
                    deletedFiles = 0
                )
            }
            
            // The base path anchors both the scan root and the relative keys used for snapshot
            // lookup; a null base path lands in the catch below and is rethrown.
            val projectBasePath = projectService.project.basePath 
                ?: throw IllegalStateException("Project base path not found")
            
            val settings = projectService.getSettingsState()
            val srcRoot = File(projectBasePath, "src")
            
            // 根据配置的代码来源确定要扫描的子目录
            val srcDir = when (settings.codeSource) {
                // The when is used as a value, so it must cover every CodeSource; a missing
                // sub-directory falls back to src itself, e.g. with src/dev absent the whole src
                // tree is scanned.
                CodeSource.DEV -> File(srcRoot, "dev")
                CodeSource.BIZASSET -> File(srcRoot, "bizasset")
            }.let { if (it.exists()) it else srcRoot } // fallback to src if subdirectory doesn't exist
            
            // After the fallback, this only triggers when src itself is missing; that case, like
            // an empty snapshot, yields an all-zero result rather than an error.
            if (!srcDir.exists()) {
                LOG.warn("Source directory not found: ${srcDir.absolutePath}")
                return@withContext ChangeDetectionResult(
                    changedFiles = emptyList(),
                    totalFiles = 0,
                    addedFiles = 0,
                    modifiedFiles = 0,
                    deletedFiles = 0
                )
            }
            
            // 扫描所有本地文件
            val localFiles = scanFiles(srcDir)
            // Relativizing against the project root rather than srcDir keeps keys such as
            // "src/dev/a/B.kt", the form used to look up the snapshot.
            val projectRoot = Paths.get(projectBasePath)
            
            // 分析文件变更
            val changedFiles = analyzeChanges(localFiles, hashSnapshot, projectRoot)
            
            // 统计各种类型的变更
            val addedCount = changedFiles.count { it.changeType == ChangeType.ADDED }
            val modifiedCount = changedFiles.count { it.changeType == ChangeType.MODIFIED }
            val deletedCount = changedFiles.count { it.changeType == ChangeType.DELETED }
            
            // totalFiles counts changed entries only, not scanned files: three added plus one
            // deleted gives 4 even if hundreds of files were scanned.
            val result = ChangeDetectionResult(
                changedFiles = changedFiles,
                totalFiles = changedFiles.size,
                addedFiles = addedCount,
                modifiedFiles = modifiedCount,
                deletedFiles = deletedCount
            )
            
            LOG.info("Change detection completed: ${result.getSummaryText()}")
            result
        } catch (e: Exception) {
            // Logged here and rethrown, so the caller still sees the failure; the background task
            // then logs it a second time.
            LOG.error("Failed to detect changes", e)
            throw e
        }
    }
    
    /**
     * 在后台进行变更检测
     */
    fun detectChangesInBackground(callback: (ChangeDetectionResult) -> Unit) {
        // The third argument marks the task as cancellable from the progress UI.
        ProgressManager.getInstance().run(object : Task.Backgroundable(
            projectService.project,
            "Detecting Local Changes",
            true
        ) {
            override fun run(indicator: ProgressIndicator) {
                try {
                    // Progress is determinate, but it only jumps from 0 to 1 around the whole
                    // scan, with no steps in between.
                    indicator.isIndeterminate = false
                    indicator.fraction = 0.0
                    indicator.text = "Scanning local files..."
                    
                    // run executes on a background thread, so blocking it on the suspend call does
                    // not stall the UI.
                    val result = runBlocking { detectChangedFiles() }
                    
                    indicator.fraction = 1.0
                    indicator.text = "Change detection completed"
                    
                    // 在UI线程中执行回调
                    ApplicationManager.getApplication().invokeLater {
                        // Delivered through invokeLater so the callback can touch UI state; on
                        // success it receives the full result.
                        callback(result)
                    }
                } catch (e: Exception) {
                    LOG.error("Background change detection failed", e)
                    // On failure the user gets a notification and the callback still fires with an
                    // all-zero result, so callers get a reply on both paths.
                    projectService.showErrorNotification("Failed to detect changes: ${e.message}", e)
                    
                    // 在UI线程中执行回调（返回空结果）
                    ApplicationManager.getApplication().invokeLater {
                        callback(ChangeDetectionResult(
                            changedFiles = emptyList(),
                            totalFiles = 0,
                            addedFiles = 0,
                            modifiedFiles = 0,
                            deletedFiles = 0
                        ))
                    }
                }
            }
        })
    }
    
    /**
     * 递归扫描目录中的所有相关文件
     */
    private fun scanFiles(srcDir: File): List<File> {
        // Accumulator shared by every level of the recursive walk below.
        val files = mutableListOf<File>()
        
        /**
         * 递归扫描实现
         */
        fun scanRecursively(files: MutableList<File>, dir: File) {
            // listFiles returns null for an unreadable or non-directory path; the safe call then
            // skips that path instead of failing the scan.
            dir.listFiles()?.forEach { file ->
                when {
                    file.isDirectory -> scanRecursively(files, file)
                    // Directories are descended regardless of name; only regular files are
                    // filtered by extension.
                    file.isFile && isRelevantFile(file) -> files.add(file)
                }
            }
        }
        
        scanRecursively(files, srcDir)
        return files
    }
    
    /**
     * 检查文件是否是需要检测变更的相关文件
     */
    private fun isRelevantFile(file: File): Boolean {
        val extension = file.extension.lowercase()
        return extension in SUPPORTED_EXTENSIONS
    }
    
    /**
     * 分析文件变更
     */
    private suspend fun analyzeChanges(
        localFiles: List<File>,
        hashSnapshot: Map<String, String>,
        projectRoot: Path
    ): List<ChangedFile> {
        // processedPaths records every local path seen, so the second pass can tell which snapshot
        // keys have no local file.
        val changedFiles = mutableListOf<ChangedFile>()
        val processedPaths = mutableSetOf<String>()
        
        // 检查本地文件
        for (file in localFiles) {
            try {
                // Separators are turned into slashes so that, for example, src\dev\A.kt on Windows
                // matches the key src/dev/A.kt.
                val relativePath = projectRoot.relativize(file.toPath())
                    .toString().replace(File.separatorChar, '/')
                
                // The path is recorded before hashing, so a file whose hash fails is neither
                // reported as changed nor listed as deleted; it is only logged below.
                processedPaths.add(relativePath)
                val currentHash = HashUtils.calculateMD5(file)
                val snapshotHash = hashSnapshot[relativePath]
                
                // A file whose snapshot hash matches falls through both branches and produces no
                // entry.
                when {
                    // 新增文件（快照中没有）
                    snapshotHash == null -> {
                        changedFiles.add(
                            ChangedFile(
                                relativePath = relativePath,
                                absolutePath = file.absolutePath,
                                changeType = ChangeType.ADDED,
                                currentHash = currentHash,
                                snapshotHash = null
                            )
                        )
                    }
                    // 修改文件（哈希不同）
                    !HashUtils.compareHashes(currentHash, snapshotHash) -> {
                        changedFiles.add(
                            ChangedFile(
                                relativePath = relativePath,
                                absolutePath = file.absolutePath,
                                changeType = ChangeType.MODIFIED,
                                currentHash = currentHash,
                                snapshotHash = snapshotHash
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                LOG.warn("Failed to analyze file: ${file.absolutePath}", e)
            }
        }
        
        // 检查删除的文件（快照中有但本地没有）
        hashSnapshot.keys.forEach { relativePath ->
            if (!processedPaths.contains(relativePath)) {
                // The absolute path of a deleted file is rebuilt from its key, since there is no
                // local File to take it from.
                val absolutePath = projectRoot.resolve(relativePath).toString()
                changedFiles.add(
                    ChangedFile(
                        relativePath = relativePath,
                        absolutePath = absolutePath,
                        changeType = ChangeType.DELETED,
                        currentHash = null,
                        snapshotHash = hashSnapshot[relativePath]
                    )
                )
            }
        }
        
        return changedFiles.sortedBy { it.relativePath }
    }
    
    /**
     * 获取指定文件的变更状态
     */
    suspend fun getFileChangeStatus(file: File): ChangedFile? = withContext(Dispatchers.IO) {
        try {
            // Uses the same extension filter as the full scan, so a file outside
            // SUPPORTED_EXTENSIONS yields null even if it appears in the snapshot.
            if (!isRelevantFile(file)) {
                return@withContext null
            }
            
            // Unlike detectChangedFiles, a missing base path returns null instead of throwing.
            val projectBasePath = projectService.project.basePath ?: return@withContext null
            val projectRoot = Paths.get(projectBasePath)
            val relativePath = projectRoot.relativize(file.toPath())
                .toString().replace(File.separatorChar, '/')
            
            // The snapshot is loaded again on each call, so checking many files this way repeats
            // the load once per file.
            val hashSnapshot = projectService.hashService.loadHashSnapshot()
            val snapshotHash = hashSnapshot[relativePath]
            
            // There is no src or code-source restriction here: any relevant file under the project
            // is compared with its key, and a missing file with no snapshot entry returns null.
            when {
                // 文件被删除
                !file.exists() && snapshotHash != null -> ChangedFile(
                    relativePath = relativePath,
                    absolutePath = file.absolutePath,
                    changeType = ChangeType.DELETED,
                    currentHash = null,
                    snapshotHash = snapshotHash
                )
                // 文件存在，需要检查变更
                file.exists() -> {
                    val currentHash = HashUtils.calculateMD5(file)
                    when {
                        // 新增文件
                        snapshotHash == null -> ChangedFile(
                            relativePath = relativePath,
                            absolutePath = file.absolutePath,
                            changeType = ChangeType.ADDED,
                            currentHash = currentHash,
                            snapshotHash = null
                        )
                        // 修改文件
                        !HashUtils.compareHashes(currentHash, snapshotHash) -> ChangedFile(
                            relativePath = relativePath,
                            absolutePath = file.absolutePath,
                            changeType = ChangeType.MODIFIED,
                            currentHash = currentHash,
                            snapshotHash = snapshotHash
                        )
                        // 无变更
                        else -> null
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            // Any failure, hashing included, is returned as null, the same value as "unchanged",
            // so callers cannot tell the two apart.
            LOG.warn("Failed to get file change status: ${file.absolutePath}", e)
            null
        }
    }
}
