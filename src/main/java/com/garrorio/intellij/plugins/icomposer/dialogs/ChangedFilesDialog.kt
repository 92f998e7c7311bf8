/*
 * Shows the modified and added files from a change-detection result as a checkbox list, collects a
 * commit message, and compiles and commits the checked files to the cloud. Each Swing
 * CheckedTreeNode wraps a FileTreeNode as its user object, and the checkbox handlers copy state in
 * both directions so the FileTreeNode model stays the source for counts and the selected-file
 * list. Pressing Commit validates the input and then runs the work as a background task. That task
 * groups files by path, compiles each group, checks the prepared items and commits each group
 * separately. Baseline hashes move forward only for files whose group committed, and the dialog
 * closes only when every group succeeds.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garrorio.intellij.plugins.icomposer.common.ApiClient
import com.garrorio.intellij.plugins.icomposer.models.ChangeDetectionResult
import com.garrorio.intellij.plugins.icomposer.models.ChangeType
import com.garrorio.intellij.plugins.icomposer.models.ChangedFile
import com.garrorio.intellij.plugins.icomposer.models.SourceCodeItem
import com.garrorio.intellij.plugins.icomposer.services.HashService
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.services.PushService
import com.garrorio.intellij.plugins.icomposer.ui.FileTreeBuilder
import com.garrorio.intellij.plugins.icomposer.ui.FileTreeNode
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckboxTreeListener
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionEvent
import java.io.File
import javax.swing.Action
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import kotlinx.coroutines.runBlocking

/**
 * Snapshot entries are looked up by each file's relativePath when commit hashes are resolved; a
 * path with no entry is still committed, with a warning logged.
 */
class ChangedFilesDialog(
    private val project: Project,
    private val changeResult: ChangeDetectionResult,
    private val commitSnapshotEntries: Map<String, HashService.HashEntry>
) : DialogWrapper(project) {

    private val LOG = Logger.getInstance(ChangedFilesDialog::class.java)

    /**
     * Set in createFileListPanel, so any use before createCenterPanel has run fails as an
     * uninitialized lateinit.
     */
    private lateinit var fileTree: CheckboxTree
    /**
     * Assigned in createTitlePanel, which createCenterPanel calls before the file list is built,
     * so updateStatusLabel can already write to it there.
     */
    private lateinit var statusLabel: JBLabel
    private lateinit var commitMessageArea: JBTextArea

    /**
     * The FileTreeNode model behind the tree; selection counts, the selected-file list and
     * rebuilds all read this, not the Swing nodes.
     */
    private lateinit var rootNode: FileTreeNode
    /**
     * Replaced by rebuildTreeModel whenever Select All or Deselect All is used, so code reading
     * the root must go through this field, not a saved model.
     */
    private var treeModel: DefaultTreeModel? = null

    init {
        title = "Commit Changes"
        // DialogWrapper.init builds the content through createCenterPanel, so the lateinit fields
        // are usable only after this call, and the title must be set before it.
        init()
        setSize(700, 600)
    }

    /**
     * The title panel is built first because the file list panel calls updateStatusLabel, which
     * needs statusLabel to exist already.
     */
    override fun createCenterPanel(): JComponent {
        val mainPanel = JPanel(BorderLayout()).apply {
            preferredSize = Dimension(700, 600)
            border = JBUI.Borders.empty(10)
        }

        // Title panel with select all/none buttons
        val titlePanel = createTitlePanel()
        mainPanel.add(titlePanel, BorderLayout.NORTH)

        // File list panel
        val fileListPanel = JPanel(BorderLayout())
        val treePanel = createFileListPanel()
        fileListPanel.add(treePanel, BorderLayout.CENTER)

        // Commit message panel
        val commitPanel = createCommitMessagePanel()
        fileListPanel.add(commitPanel, BorderLayout.SOUTH)

        mainPanel.add(fileListPanel, BorderLayout.CENTER)

        return mainPanel
    }

    private fun createTitlePanel(): JComponent {
        val titlePanel = JPanel(BorderLayout())
        titlePanel.border = JBUI.Borders.emptyBottom(8)

        val leftPanel = JPanel()
        leftPanel.layout = BoxLayout(leftPanel, BoxLayout.Y_AXIS)

        val titleLabel = JBLabel("Modified Files")
        // Keeps the current style, adds bold, and makes the title one point larger than the
        // default label font.
        titleLabel.font = titleLabel.font.deriveFont(titleLabel.font.style or Font.BOLD, titleLabel.font.size + 1f)
        leftPanel.add(titleLabel)

        statusLabel = JBLabel()
        statusLabel.foreground = JBColor.GRAY
        // The status line is one point smaller than the default font and gray, so it reads as
        // secondary to the title.
        statusLabel.font = statusLabel.font.deriveFont(statusLabel.font.size - 1f)
        leftPanel.add(statusLabel)

        titlePanel.add(leftPanel, BorderLayout.WEST)

        val buttonPanel = JPanel()
        buttonPanel.layout = BoxLayout(buttonPanel, BoxLayout.X_AXIS)

        val selectAllButton = JButton("Select All")
        // Both buttons go through selectAllFiles, which changes the model and then rebuilds the
        // whole Swing tree from it.
        selectAllButton.addActionListener { selectAllFiles(true) }
        selectAllButton.putClientProperty("JButton.buttonType", "borderless")
        buttonPanel.add(selectAllButton)

        buttonPanel.add(Box.createHorizontalStrut(5))

        val deselectAllButton = JButton("Deselect All")
        deselectAllButton.addActionListener { selectAllFiles(false) }
        deselectAllButton.putClientProperty("JButton.buttonType", "borderless")
        buttonPanel.add(deselectAllButton)

        titlePanel.add(buttonPanel, BorderLayout.EAST)

        return titlePanel
    }

    private fun createFileListPanel(): JComponent {
        // Only MODIFIED and ADDED entries are listed, so DELETED changes in the result never show
        // up and can never be committed from this dialog.
        val modifiedFiles = changeResult.changedFiles.filter {
            it.changeType == ChangeType.MODIFIED || it.changeType == ChangeType.ADDED
        }
        rootNode = FileTreeBuilder.buildFlatTree(modifiedFiles)

        // The Swing tree is a recursive copy of rootNode, and each checkbox starts out matching
        // its node's isSelected flag.
        val root = buildSwingTreeNode(rootNode)
        treeModel = DefaultTreeModel(root)

        // Create CheckboxTree with custom renderer
        val cellRenderer = object : CheckboxTree.CheckboxTreeCellRenderer() {
            override fun customizeRenderer(
                tree: JTree,
                value: Any,
                selected: Boolean,
                expanded: Boolean,
                leaf: Boolean,
                row: Int,
                hasFocus: Boolean
            ) {
                // Rows whose node or user object has an unexpected type are left blank instead of
                // throwing.
                val node = value as? CheckedTreeNode ?: return
                val fileNode = node.userObject as? FileTreeNode ?: return

                // File rows get a bold, colored marker and then the full path. For example, an
                // added file "a/api/X.groovy" renders as a green "+ a/api/X.groovy". Other rows
                // use the node's display text.
                if (fileNode.isFile()) {
                    val changeIcon = when (fileNode.changeType) {
                        ChangeType.ADDED -> "+"
                        ChangeType.MODIFIED -> "M"
                        ChangeType.DELETED -> "-"
                        else -> "?"
                    }
                    val iconColor = when (fileNode.changeType) {
                        ChangeType.ADDED -> JBColor.GREEN
                        ChangeType.MODIFIED -> JBColor.BLUE
                        ChangeType.DELETED -> JBColor.RED
                        else -> JBColor.GRAY
                    }

                    textRenderer.append("$changeIcon ", SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, iconColor))
                    textRenderer.append(fileNode.path)
                } else {
                    textRenderer.append(fileNode.getDisplayText())
                }
            }
        }

        val checkboxTree = CheckboxTree(cellRenderer, root).apply {
            // With the root hidden and no root handles, the tree looks like a plain checkbox list
            // of the root's children.
            isRootVisible = false
            showsRootHandles = false

            // Expand the root level only (flat structure)
            for (i in 0 until root.childCount) {
                // A two-element path (root, child) expands each direct child of the root; deeper
                // levels keep the tree's default expansion.
                val path = TreePath(arrayOf(root, root.getChildAt(i)))
                expandPath(path)
            }

            addCheckboxTreeListener(object : CheckboxTreeListener {
                // Fired after a user toggles a checkbox; the new checked state is copied into the
                // FileTreeNode model, and the counts are refreshed from that model.
                override fun nodeStateChanged(changedNode: CheckedTreeNode) {
                    updateNodeSelection(changedNode)
                    updateStatusLabel()
                }
            })
        }

        fileTree = checkboxTree
        // Pushes the model's isSelected flags onto every checkbox, top-down from the root.
        updateTreeSelection()
        // Shows the initial counts; statusLabel already exists because createTitlePanel ran
        // earlier in createCenterPanel.
        updateStatusLabel()

        return JBScrollPane(fileTree).apply {
            preferredSize = Dimension(680, 280)
            border = JBUI.Borders.customLine(JBColor.border(), 1)
        }
    }

    private fun createCommitMessagePanel(): JComponent {
        val commitPanel = JPanel(BorderLayout())
        commitPanel.border = JBUI.Borders.emptyTop(10)

        val label = JBLabel("Commit message:")
        label.font = label.font.deriveFont(label.font.style or Font.BOLD)
        commitPanel.add(label, BorderLayout.NORTH)

        // Create multi-line commit message input
        commitMessageArea = JBTextArea().apply {
            rows = 3
            columns = 50
            lineWrap = true
            wrapStyleWord = true
            border = JBUI.Borders.empty(5)
            // The placeholder appears only while the area is empty; it is never part of the text,
            // so an untouched area still counts as an empty message.
            emptyText.text = "Enter commit message..."
            font = font.deriveFont(13f)
        }

        val scrollPane = JBScrollPane(commitMessageArea).apply {
            preferredSize = Dimension(680, 80)
            border = JBUI.Borders.customLine(JBColor.border(), 1)
            verticalScrollBarPolicy = JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }

        commitPanel.add(scrollPane, BorderLayout.CENTER)

        return commitPanel
    }

    /**
     * Each FileTreeNode child becomes a CheckedTreeNode child in the same order, so positions in
     * both trees match.
     */
    private fun buildSwingTreeNode(node: FileTreeNode): CheckedTreeNode {
        val swingNode = CheckedTreeNode(node).apply {
            isChecked = node.isSelected
        }

        node.children.forEach { child ->
            swingNode.add(buildSwingTreeNode(child))
        }

        return swingNode
    }

    /**
     * Writes the toggled checkbox state back into the model, cascades it down for directories, and
     * recomputes ancestors unless the tree is the flat "Changes" list.
     */
    private fun updateNodeSelection(node: CheckedTreeNode) {
        val fileTreeNode = node.userObject as? FileTreeNode ?: return

        // Update the underlying model
        fileTreeNode.isSelected = node.isChecked

        if (fileTreeNode.isDirectory) {
            updateChildrenSelection(node, node.isChecked)
        }

        // For flat tree, don't update parents (there are no intermediate folder nodes)
        if (!isUsingFlatStructure()) {
            updateParentSelection(node)
        }

        updateStatusLabel()
    }

    /**
     * Returns false when the model's root is missing or has the wrong type, which makes
     * updateNodeSelection run the parent recomputation.
     */
    private fun isUsingFlatStructure(): Boolean {
        val rootNode = treeModel?.root as? CheckedTreeNode ?: return false
        val root = rootNode.userObject as? FileTreeNode ?: return false
        // Flat structure has "Changes" root node
        return root.name == "Changes" && root.children.all { it.isFile() }
    }

    /**
     * Sets both the model flag and the checkbox on every descendant, so they stay in step without
     * a separate sync pass; recursion goes only through directory nodes.
     */
    private fun updateChildrenSelection(parent: CheckedTreeNode, selected: Boolean) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i) as? CheckedTreeNode ?: continue
            val childNode = child.userObject as? FileTreeNode ?: continue
            childNode.isSelected = selected
            child.isChecked = selected
            if (childNode.isDirectory) {
                updateChildrenSelection(child, selected)
            }
        }
    }

    /**
     * A directory parent ends up checked only when all of its children are selected. For example,
     * with 2 of 3 children selected, both the parent and its model flag become unchecked. This
     * then repeats for each ancestor until it reaches a non-directory or a node without a
     * CheckedTreeNode parent.
     */
    private fun updateParentSelection(child: CheckedTreeNode) {
        val parent = child.parent as? CheckedTreeNode ?: return
        val parentNode = parent.userObject as? FileTreeNode ?: return

        if (parentNode.isDirectory) {
            var allSelected = true
            var noneSelected = true

            for (i in 0 until parent.childCount) {
                val sibling = parent.getChildAt(i) as? CheckedTreeNode ?: continue
                val siblingNode = sibling.userObject as? FileTreeNode ?: continue
                if (siblingNode.isSelected) noneSelected = false
                else allSelected = false
            }

            parentNode.isSelected = allSelected
            parent.isChecked = allSelected

            // Recursively update parent's parent
            updateParentSelection(parent)
        }
    }

    private fun updateTreeSelection() {
        val root = treeModel?.root as? CheckedTreeNode ?: return
        updateTreeNodeState(root)
    }

    /**
     * Nodes whose user object is not a FileTreeNode stop the walk for that subtree, so their
     * descendants keep their current checkbox state.
     */
    private fun updateTreeNodeState(treeNode: CheckedTreeNode) {
        val fileNode = treeNode.userObject as? FileTreeNode ?: return
        treeNode.isChecked = fileNode.isSelected

        for (i in 0 until treeNode.childCount) {
            val child = treeNode.getChildAt(i) as? CheckedTreeNode ?: continue
            updateTreeNodeState(child)
        }
    }

    /**
     * The model is changed first and the Swing tree is regenerated from it, instead of toggling
     * each checkbox and firing the listener for every node.
     */
    private fun selectAllFiles(selected: Boolean) {
        rootNode.setSelectedRecursively(selected)
        rebuildTreeModel()
        updateStatusLabel()
    }

    /**
     * A new model loses the old expansion state, so the top level is expanded again in the same
     * way as the first build.
     */
    private fun rebuildTreeModel() {
        val newRoot = buildSwingTreeNode(rootNode)
        val newModel = DefaultTreeModel(newRoot)

        fileTree.model = newModel
        treeModel = newModel

        // Expand the root level for flat structure
        for (i in 0 until newRoot.childCount) {
            val path = TreePath(arrayOf(newRoot, newRoot.getChildAt(i)))
            fileTree.expandPath(path)
        }

        fileTree.repaint()
    }

    private fun updateStatusLabel() {
        // Counts come from rootNode, so they reflect the model even if a checkbox change has not
        // reached it yet.
        val counts = rootNode.getStatistics()

        statusLabel.text = counts.getSummaryText()
    }

    private fun getSelectedFiles(): List<ChangedFile> {
        // The list comes from the FileTreeNode model, which the checkbox listener and
        // selectAllFiles keep up to date.
        return rootNode.getSelectedFiles()
    }

    override fun createActions(): Array<Action> {
        // The Commit action does not close the dialog itself; submitSelectedFiles closes it later,
        // and only after every group has committed.
        return arrayOf(
            object : DialogWrapperAction("Commit") {
                override fun doAction(e: ActionEvent) {
                    submitSelectedFiles(this)
                }
            },
            cancelAction
        )
    }

    private fun submitSelectedFiles(commitAction: Action) {
        val selectedFiles = getSelectedFiles()

        // An empty selection is checked first, so when both the selection and the message are
        // empty, only the selection notice is shown.
        if (selectedFiles.isEmpty()) {
            val service = project.getService(IComposerProjectService::class.java)
            service.showNotification("No files selected for commit.")
            return
        }

        // The message is trimmed, so whitespace alone counts as empty, and the trimmed text is
        // what gets sent.
        val commitMessage = commitMessageArea.text.trim()
        if (commitMessage.isEmpty()) {
            val service = project.getService(IComposerProjectService::class.java)
            service.showNotification("Please enter a commit message.")
            commitMessageArea.requestFocus()
            return
        }

        // File reads, compile and commit run in a background task so the UI stays responsive. The
        // Commit action is off meanwhile; the dialog is closed, or the action enabled again, back on
        // the UI thread.
        commitAction.isEnabled = false
        // The task is built with cancellation turned off, so once started it runs until every
        // group finishes or one fails.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Committing Files", false) {
            override fun run(indicator: ProgressIndicator) {
                // Runnables posted with this modality state can run while the modal dialog is
                // still open, instead of waiting for it to close.
                val modality = ModalityState.stateForComponent(rootPane)
                try {
                    LOG.info("Committing ${selectedFiles.size} files to cloud with message: $commitMessage")

                    // Run commit synchronously on this background thread
                    runBlocking {
                        // runBlocking blocks only this background thread until the suspend
                        // function returns or throws.
                        submitFilesToCloud(selectedFiles, commitMessage)
                    }

                    // Only close dialog after successful commit
                    ApplicationManager.getApplication().invokeLater({ close(OK_EXIT_CODE) }, modality)
                } catch (e: PushService.CompileErrorException) {
                    // The user has already been shown the compile error inside submitFilesToCloud,
                    // so only a warning is logged here.
                    LOG.warn("Compilation error during commit: ${e.message}")
                    // Keep dialog open for user to fix and retry
                } catch (e: Exception) {
                    // Any other failure shows an error notification and leaves the dialog open
                    // with the selection and message unchanged.
                    LOG.error("Failed to commit files", e)
                    val service = project.getService(IComposerProjectService::class.java)
                    service.showErrorNotification("Failed to commit files: ${e.message}", e)
                } finally {
                    // Runs on success and on every failure path, so Commit never stays disabled
                    // after the task ends.
                    ApplicationManager.getApplication().invokeLater({ commitAction.isEnabled = true }, modality)
                }
            }
        })
    }

    private suspend fun submitFilesToCloud(files: List<ChangedFile>, commitMessage: String) {
        // For each path group, this reads the local sources, compiles them, maps the compiled
        // items back to files, checks them, and commits. It then advances baselines, both after
        // full success and before rethrowing a group failure.
        val projectService = project.getService(IComposerProjectService::class.java)

        try {
            // Show progress notification using project service
            projectService.showNotification("Compiling and committing ${files.size} files to cloud...")

            val multiBranchService = projectService.multiBranchApiService

            // Get git address and branch
            val gitAddress = projectService.getGitAddress()
            val branchName = projectService.getBranchName()

            // Group files by icmpGroup based on file path
            val filesByGroup = files.groupBy { file ->
                when {
                    file.relativePath.contains("/api/") -> "groovy-restful"
                    file.relativePath.contains("/function/") -> "groovy-function"
                    else -> {
                        LOG.warn("Unknown file type for: ${file.relativePath}, defaulting to groovy-restful")
                        "groovy-restful"
                    }
                }
            }

            val commitResults = mutableListOf<String>()
            // Maps relativePath to the MD5 that becomes the new baseline; only files whose group
            // committed should still be in it when baselines are updated.
            val committedMd5ByPath = mutableMapOf<String, String>()

            // Process each group separately
            for ((icmpGroup, groupFiles) in filesByGroup) {
                try {
                    // Prepare SourceCodeItems for compilation
                    val sourceCodeItemsForCompile = groupFiles.mapNotNull { file ->
                        if (file.existsLocally) {
                            val localFile = File(file.absolutePath)
                            if (localFile.exists()) {
                                SourceCodeItem(
                                    name = localFile.nameWithoutExtension,
                                    content = localFile.readText()
                                )
                            } else null
                        } else null
                    }

                    // When no file in a group can be read, the group is skipped entirely: nothing
                    // is compiled, committed or recorded for it.
                    if (sourceCodeItemsForCompile.isNotEmpty()) {
                        // Compile files
                        LOG.info("Compiling ${sourceCodeItemsForCompile.size} files for group $icmpGroup")
                        val compileResponse = multiBranchService.compile(icmpGroup, sourceCodeItemsForCompile)

                        LOG.info("Compile response for $icmpGroup: $compileResponse")

                        // Check if response contains source code list
                        if (compileResponse.isEmpty()) {
                            // Thrown inside the group's try, so the group handler removes this
                            // group's MD5 entries and rethrows the error.
                            throw IllegalStateException("No source code items found in compile response for group $icmpGroup")
                        }

                        // Only the first element of the compile response is read, and a null
                        // source list is treated as empty.
                        val sourceCodeList = compileResponse[0].sourceCodeList ?: emptyList()
                        // Each compiled item is matched back to a selected file by comparing its
                        // name with the file name without extension. If two files in the group
                        // share a base name, both map to the first such file. An item that matches
                        // no file fails the whole group.
                        val preparedCommitItems = sourceCodeList.map { compiledItem ->
                            val localFile = groupFiles.firstOrNull { file ->
                                File(file.absolutePath).nameWithoutExtension == compiledItem.name
                            } ?: throw IllegalStateException(
                                "Compile response item ${compiledItem.name} did not match any selected file in group $icmpGroup"
                            )

                            val resolvedGroupCode = CommitRequestSupport.resolveGroupCode(localFile.relativePath, compiledItem.groupCode)
                            // The hashes combine the file's snapshot entry with the compiled
                            // content that will actually be sent.
                            val resolvedHashes = resolveCommitHashes(localFile, compiledItem.content)
                            // The Triple keeps the source file, the outgoing item and its hashes
                            // together for the validation, logging and commit steps that follow.
                            Triple(
                                localFile,
                                SourceCodeItem(
                                    compiledItem.content,
                                    resolvedGroupCode,
                                    compiledItem.name,
                                    compiledItem.classData,
                                    compiledItem.sourceCode,
                                    compiledItem.staticCompile,
                                    resolvedHashes.outgoingContentMd5,
                                    resolvedHashes.baselineMd5BeforeUpdate
                                ),
                                resolvedHashes
                            )
                        }

                        // Errors are gathered for every item before failing, so all of the
                        // problems are logged together instead of only the first.
                        val invariantErrors = preparedCommitItems.mapNotNull { (file, item, _) ->
                            CommitRequestSupport.validatePreparedCommitItem(
                                relativePath = file.relativePath,
                                icmpGroup = icmpGroup,
                                changeType = file.changeType,
                                item = item
                            )
                        }
                        if (invariantErrors.isNotEmpty()) {
                            invariantErrors.forEach { message ->
                                LOG.warn(message)
                                projectService.log(message)
                            }
                            // The joined message goes through handle422Error, which returns null
                            // for it, so the error is logged and rethrown as is, not as a compile
                            // error.
                            throw IllegalStateException(invariantErrors.joinToString("\n"))
                        }

                        preparedCommitItems.forEach { (file, item, resolvedHashes) ->
                            if (!HashUtils.compareHashes(resolvedHashes.localFileMd5, resolvedHashes.outgoingContentMd5)) {
                                val warning = CommitRequestSupport.buildOutgoingContentMismatchLog(
                                    relativePath = file.relativePath,
                                    icmpGroup = icmpGroup,
                                    item = item,
                                    localFileMd5 = resolvedHashes.localFileMd5,
                                    outgoingContentMd5 = resolvedHashes.outgoingContentMd5
                                )
                                LOG.warn(warning)
                                projectService.log(warning)
                            }
                            projectService.log(CommitRequestSupport.buildCommitItemLog(file.relativePath, icmpGroup, item))
                            // Recorded before the commit call; the item's own md5Value wins, and
                            // the outgoing content MD5 is used when that is null.
                            committedMd5ByPath[file.relativePath] = item.md5Value ?: resolvedHashes.outgoingContentMd5
                        }

                        val sourceCodeItems = preparedCommitItems.map { it.second }

                        // Commit to cloud
                        LOG.info("Committing ${sourceCodeItems.size} compiled files for group $icmpGroup")
                        // Each group gets its own commit with the same message, so a selection
                        // that spans both groups creates two commits.
                        val commitResponse = multiBranchService.commit(
                            gitPath = gitAddress,
                            refName = branchName,
                            commitMsg = commitMessage,
                            icmpGroup = icmpGroup,
                            sourceCodeList = sourceCodeItems
                        )

                        // Results read like "groovy-function: <shortId>" and are joined into the
                        // final success notification.
                        commitResults.add("$icmpGroup: ${commitResponse.commit.shortId}")
                        LOG.info("Successfully committed ${sourceCodeItems.size} files to $icmpGroup: ${commitResponse.commit.shortId}")
                    }
                } catch (e: Exception) {
                    // Groups committed before this one still get their new baselines.
                    groupFiles.forEach { committedMd5ByPath.remove(it.relativePath) }
                    // Later groups are never attempted after a failure, so only groups that
                    // finished earlier have their baselines advanced here.
                    updateHashSnapshotAfterCommit(files, committedMd5ByPath)
                    // An HTTP 422 becomes a CompileErrorException that the caller only logs.
                    // Everything else is logged as an error and rethrown unchanged.
                    val errorMessage = handle422Error(e)
                    if (errorMessage != null) {
                        projectService.showNotification("Compile Error ($icmpGroup): $errorMessage")
                        throw PushService.CompileErrorException("Compile Error ($icmpGroup): $errorMessage")
                    } else {
                        LOG.error("Failed to compile and commit files for group $icmpGroup", e)
                        throw e
                    }
                }
            }

            // Show success notification with commit details
            val commitMsg = if (commitResults.size == 1) {
                "Successfully compiled and committed ${files.size} files. Commit: ${commitResults.first()}"
            } else {
                "Successfully compiled and committed ${files.size} files. Commits: ${commitResults.joinToString(", ")}"
            }
            projectService.showNotification(commitMsg)
            // Runs only when every group either committed or was skipped for having no readable
            // files.
            updateHashSnapshotAfterCommit(files, committedMd5ByPath)
        } catch (e: PushService.CompileErrorException) {
            // Re-throw to let caller handle it
            throw e
        } catch (e: Exception) {
            LOG.error("Failed to compile and commit files to cloud", e)
            throw e
        }
    }

    private fun resolveCommitHashes(
        changedFile: ChangedFile,
        outgoingContent: String
    ): CommitRequestSupport.ResolvedCommitHashes {
        val snapshotEntry = commitSnapshotEntries[changedFile.relativePath]
        if (snapshotEntry == null) {
            // A missing entry is only logged; null is passed on and the file is still committed.
            LOG.warn("Missing routed commit snapshot entry for ${changedFile.relativePath}")
        }
        return CommitRequestSupport.resolveCommitHashes(changedFile, snapshotEntry, outgoingContent)
    }

    /**
     * Update baseline hashes of the files that were committed
     */
    private fun updateHashSnapshotAfterCommit(
        files: List<ChangedFile>,
        committedMd5ByPath: Map<String, String>
    ) {
        // Any failure here is logged as a warning and swallowed, so a baseline problem never turns
        // a successful commit into an error.
        try {
            val service = project.getService(IComposerProjectService::class.java)
            val hashService = service.hashService

            // Only files that are flagged as local, exist on disk, and have a recorded MD5 get a
            // new baseline.
            files.forEach { file ->
                if (file.existsLocally) {
                    val localFile = File(file.absolutePath)
                    if (localFile.exists()) {
                        // Files that were skipped during compilation have no recorded MD5 and were
                        // not committed, so their baseline stays as it was.
                        val currentHash = committedMd5ByPath[file.relativePath] ?: return@forEach
                        // Sets the file's baseline to the MD5 recorded for it at commit time, not
                        // to a hash read again from disk.
                        hashService.updateCommitBaseline(localFile, currentHash)
                    }
                }
            }

            // Logged whether or not any file actually received a new baseline.
            LOG.info("Advanced baseline hashes after successful commit")
        } catch (e: Exception) {
            LOG.warn("Failed to advance baseline hashes after commit", e)
            // Don't fail the commit if baseline update fails
        }
    }

    /**
     * Handles HTTP 422 errors from the API and extracts the compile error message.
     * @return Formatted error message if it's a 422 error, null otherwise
     */
    private fun handle422Error(e: Exception): String? {
        // Returns null for anything other than an ApiException with status 422, and the caller
        // then rethrows the original error.
        if (e is ApiClient.ApiException && e.statusCode == 422) {
            return try {
                val gson = Gson()
                val jsonResponse = gson.fromJson(e.responseBody, JsonObject::class.java)
                // Uses the "message" field of the JSON body and turns literal backslash-n
                // sequences into real newlines, so "a\\nb" becomes two lines. When the field is
                // missing, the raw body is returned.
                jsonResponse.get("message")?.asString?.replace("\\n", "\n") ?: e.responseBody
            } catch (jsonE: Exception) {
                // A body that cannot be read as JSON is returned unchanged as the error text.
                e.responseBody
            }
        }
        return null
    }
}
