package com.garrorio.intellij.plugins.icomposer.services

import java.nio.file.Path
import java.nio.file.Paths

class ReloadService(private val projectService: IComposerProjectService) {

	/**
	 * Main entry point for reloading current code from server using multi-branch approach
	 */
	private suspend fun reloadCurrentWithMultiBranch(showDiff: Boolean = true) {
		try {
			val fileInfo = getCurrentFileInfo()
			val remoteContent = getRemoteContentForMultiBranch(fileInfo.fileName, fileInfo.filePath)
			// Remote content is fetched first, so a failed lookup throws before the write callback
			// is passed.
			handleReloadWithDiff(fileInfo, remoteContent, showDiff) {
				performMultiBranchReload(fileInfo, remoteContent)
			}
		} catch (e: Exception) {
			projectService.handleApiError(e)
			projectService.showErrorNotification("Failed to reload file: ${e.message}", e)
		}
	}

	/**
	 * Get remote content for multi-branch approach
	 */
	private suspend fun getRemoteContentForMultiBranch(fileName: String, filePath: Path): String {
		// Extract icmpGroup from file path
		val workspacePath = projectService.project.basePath
			?: throw IllegalArgumentException("Workspace path not found")

		val workspaceFolder = Paths.get(workspacePath)
		// Working relative to the workspace means a "src" in the workspace's own location is never
		// matched.
		val relativePath = workspaceFolder.relativize(filePath)
		val pathParts = relativePath.map { it.toString() }

		// Expected structure: src/(bizasset|dev)?/{folderName}/{groupCode}/{api|function|model}/{fileName}/{fileName}.groovy
		// Find the index of 'src' and then check the path structure relative to it
		val srcIndex = pathParts.indexOf("src")
		if (srcIndex == -1) {
			throw IllegalArgumentException("Invalid file path structure for multi-branch. Expected path under src/")
		}

		// An optional bizasset/dev segment right after src shifts the remaining positions by one
		val nextPart = pathParts.getOrNull(srcIndex + 1)
		val prefixOffset = if (nextPart == "bizasset" || nextPart == "dev") 1 else 0

		// Check if we have enough parts after src
		if (pathParts.size < srcIndex + 6 + prefixOffset) {
			// Six parts after src are required. For example, src/bizasset/f/g/api/Name/Name.groovy
			// has src at 0, offset 1, and seven parts.
			throw IllegalArgumentException(
				"Invalid file path structure for multi-branch. Expected: " +
						"src/(bizasset|dev)?/{folderName}/{groupCode}/{api|function|model}/{fileName}/{fileName}.groovy",
			)
		}

		// Extract folder type: api, function, or model
		val codeTypePos = srcIndex + 3 + prefixOffset

		// With no prefix and src at index 0, the parts are src, folder, group, type, so the type
		// sits at index 3. A bizasset or dev segment moves it to 4.
		val folderType = pathParts[codeTypePos]

		val fileNamePos = codeTypePos + 1
		// This checks the directory name one level above the .groovy file, not the file name
		// itself.
		val currentFileName = pathParts[fileNamePos]

		// Validate that the filename matches
		if (fileName != currentFileName) {
			throw IllegalArgumentException("File name mismatch: expected ${currentFileName}, got ${fileName}")
		}

		// "model" passes the path check but is rejected here, since only api and function map to a
		// group.
		val icmpGroup = when (folderType) {
			"api" -> "groovy-restful"
			"function" -> "groovy-function"
			else -> throw IllegalArgumentException("Unsupported folder type: $folderType")
		}

		// Use multi-branch API to get file content
		val fileContentResponse = projectService.multiBranchApiService.getFileContent(
			projectService.getGitAddress(),
			projectService.getBranchName(),
			icmpGroup,
			listOf(fileName)
		)

		if (fileContentResponse.isEmpty()) {
			throw IllegalArgumentException("No content found for file: ${fileName} in group: $icmpGroup")
		}

		// One file was requested, so only the first group is read.
		val groupResponse = fileContentResponse.first()
		val sourceCodeList = groupResponse.sourceCodeList ?: emptyList()
		if (sourceCodeList.isEmpty()) {
			throw IllegalArgumentException("No source code list found for icmpGroup: ${groupResponse.icomposerGroup}")
		}

		val sourceCodeItem = sourceCodeList.find { it.name == fileName }
			?: throw IllegalArgumentException("File content not found for: ${fileName} in response")

		return sourceCodeItem.content
	}

	/**
	 * Perform single file multi-branch reload operation
	 */
	private suspend fun performMultiBranchReload(fileInfo: FileInfo, remoteContent: String) {
		val file = fileInfo.filePath.toFile()
		val currentFile = fileInfo.currentFile

		writeFileAndUpdateHash(file, remoteContent, currentFile)
		projectService.showNotification("Current code reloaded successfully from multi-branch")
	}

}
