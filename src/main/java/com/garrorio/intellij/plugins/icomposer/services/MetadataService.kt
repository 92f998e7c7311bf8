/*
 * Lets the user edit the server-side metadata of the API or service function whose Groovy file is
 * open in the active editor. editCurrentMetadata checks the selected file and saves it. It takes
 * the object name from the file name and the kind (api or function) from the folder layout, then
 * loads the module/group code tables. It hands off to a kind-specific method, which fetches the
 * current record, shows a prefilled dialog, posts the merged fields to the test server and
 * rewrites the local metadata.json from the response. Every failure is routed to
 * projectService.handleApiError or logged, so none reaches the caller.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garrorio.intellij.plugins.icomposer.actions.create.AddApiDialog
import com.garrorio.intellij.plugins.icomposer.actions.create.AddServiceFunctionDialog
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.models.ApiDetail
import com.garrorio.intellij.plugins.icomposer.models.CodeTableFieldMapResponse
import com.garrorio.intellij.plugins.icomposer.models.GroupModuleCodeTableResult
import com.garrorio.intellij.plugins.icomposer.utils.MetadataPathUtils
import com.garrorio.intellij.plugins.icomposer.utils.UrlUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import javax.swing.SwingUtilities
import kotlin.io.path.extension

/**
 * Service for editing API and Service Function metadata
 */
class MetadataService(private val projectService: IComposerProjectService) {
    /**
     * Compact Gson used only to parse server responses into ApiDetail; pretty-printed output for
     * the local file uses a separate instance.
     */
    private val gson = Gson()

    /**
     * Edit current metadata (from active editor)
     */
    suspend fun editCurrentMetadata() {
        // The validation steps below signal problems by throwing IllegalArgumentException, so they
        // all end in the catch at the bottom and are reported through handleApiError.
        try {
            // Get selected file from editor manager
            val project = projectService.project
            // Editor state is read under a read action; with no open editor firstOrNull yields
            // null and the elvis throws.
            val selectedFile = ApplicationManager.getApplication().runReadAction<VirtualFile?> {
                FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
            }
                ?: throw IllegalArgumentException("No active editor found")

            // Writes any pending edits in the editor to disk before the metadata round trip; it
            // does nothing if the file has no document.
            saveFile(selectedFile)

            val basePath = project.basePath
                ?: throw IllegalArgumentException("Workspace path not found")
            // Builds (file path, parent folder, kind folder), e.g.
            // base/api/orders/createOrder.groovy gives ("orders", "api"), while
            // base/function/calc.groovy gives ("function", "function") because a function file may
            // sit directly under "function".
            val (groovyPath, folderName, superFolderName) = ApplicationManager.getApplication().runReadAction<Triple<Path, String, String>> {
                val filePath = Paths.get(selectedFile.path)
                // Path.startsWith compares whole name elements, so /work/proj2/x is not treated as
                // inside /work/proj.
                if (!filePath.startsWith(Paths.get(basePath))) {
                    throw IllegalArgumentException("File is not part of a workspace")
                }
                val folderName = filePath.parent.fileName.toString()
                val superFolderName = when (folderName) {
                    "function" -> folderName
                    else -> {
                        // parent.parent is null when the parent is a filesystem root, which is
                        // reported as an invalid directory structure.
                        filePath.parent.parent?.fileName?.toString()
                            ?: throw IllegalArgumentException("Invalid directory structure")
                    }
                }
                Triple(filePath, folderName, superFolderName)
            }

            // Verify file extension
            if (groovyPath.extension != "groovy") {
                throw IllegalArgumentException("Only .groovy files are supported")
            }

            // Get API/function name
            val (name, folderPath) = ApplicationManager.getApplication().runReadAction<Pair<String, Path>> {
                // createOrder.groovy becomes the lookup name createOrder.
                Pair(groovyPath.fileName.toString().removeSuffix(".groovy"), groovyPath.parent)
            }

            // Load prerequisites
            val apiService = projectService.apiService
            // Both code tables are fetched once, before the kind-specific branch, and shared by
            // either dialog; the field map may be null, and the callees check for that.
            val codeTables = apiService.getAllGroupModuleCodeTable()
            val codeTableFieldMap = apiService.loadCodeTableFieldMap()

            // Only the exact folder names "api" and "function" are accepted; anything else, such
            // as "orders" from a deeper layout, throws.
            when (superFolderName) {
                "api" -> editApiMetadata(name, folderPath, codeTables, codeTableFieldMap)
                "function" -> editFunctionMetadata(name, folderPath, codeTables, codeTableFieldMap)
                else -> throw IllegalArgumentException("Unsupported directory: $superFolderName")
            }
        } catch (e: Exception) {
            projectService.handleApiError(e)
        }
    }

    /**
     * Edit API metadata
     */
    private suspend fun editApiMetadata(
        apiName: String,
        _apiFolder: Path,
        groupModuleData: GroupModuleCodeTableResult,
        codeTableFieldMap: CodeTableFieldMapResponse?
    ) {
        try {
            // The name is looked up on the server; a missing record is a notification, not an
            // error, and the method returns without opening a dialog.
            val apiDetail = projectService.apiService.getAPIByNameFlexible(apiName)

            if (apiDetail == null) {
                projectService.showNotification("API '$apiName' not found in server")
                return
            }

            // Show dialog on EDT using invokeAndWait
            ApplicationManager.getApplication().invokeAndWait {
                val dialog = AddApiDialog(projectService.project, projectService)

                dialog.title = "Edit API Metadata"
                dialog.populateModules(groupModuleData.moduleCodeTable)
                dialog.populateGroups(groupModuleData.groupCodeTable)

                // Without a field map the dialog is shown without code-table data rather than
                // failing.
                if (codeTableFieldMap != null) {
                    dialog.populateCodeTableData(codeTableFieldMap)
                }

                // Pre-fill on a later EDT event, once the dialog is showing
                SwingUtilities.invokeLater {
                    dialog.prefillFromFlexible(apiDetail)
                }

                // showAndGet returns true only when the user confirms; cancelling just logs.
                if (dialog.showAndGet()) {
                    // Get existing data and update with dialog selections
                    val updatedData = apiDetail.getAllFields().toMutableMap()

                    // Overwrite the fields edited in the dialog
                    dialog.getSelectedModuleId()?.let { updatedData["ModuleId"] = it }
                    // Module, group and request model are only overwritten when the dialog has a
                    // selection, so a null keeps the server's value. The remaining keys are always
                    // replaced with the dialog's values.
                    dialog.getSelectedGroupId()?.let { updatedData["GroupId"] = it }
                    updatedData["AppName"] = dialog.getServiceName()
                    updatedData["Status"] = dialog.getSelectedStatus()
                    updatedData["RequestMethod"] = dialog.getSelectedRequestMethod()
                    updatedData["RequestType"] = dialog.getSelectedRequestType()
                    dialog.getSelectedRequestModelId()?.let { updatedData["RequestModelId"] = it }
                    updatedData["Path"] = dialog.getApiPath()
                    updatedData["Description"] = dialog.getDescription()
                    updatedData["IsSse"] = dialog.getIsSse()
                    updatedData["Integration"] = dialog.getIntegration()
                    updatedData["Name"] = dialog.getRestfulName()


                    // Make POST request
                    val config = projectService.getConfig()
                    // Edits always target the test URL with Environment.TEST, matching the
                    // "environment" marker written to the local file.
                    val client = projectService.apiClient
                        .createHttpClient(config.testUrl, null, Environment.TEST)

                    val savePath = UrlUtils.getRestfulSavePath(config.testUrl)
                    val responseBody = client.post(savePath, updatedData)

                    // The saved record returned by the server, not the dialog input, becomes the
                    // source for the local file and the notification.
                    val savedApiDetail = gson.fromJson(responseBody, ApiDetail::class.java)

                    // Update local metadata.json
                    try {
                        // A failure writing metadata.json is only logged, so a successful server
                        // save is still reported as updated.
                        updateLocalMetadata(apiName, "api", savedApiDetail)
                    } catch (e: Exception) {
                        projectService.log("Warning: Failed to update local metadata.json: ${e.message}")
                    }

                    projectService.showNotification("API metadata updated: ${savedApiDetail.name}")
                } else {
                    projectService.log("Edit API metadata dialog cancelled")
                }
            }
        } catch (e: Exception) {
            projectService.handleApiError(e)
        }
    }

    /**
     * Edit Service Function metadata
     */
    private suspend fun editFunctionMetadata(
        functionName: String,
        _functionFolder: Path,
        groupModuleData: GroupModuleCodeTableResult,
        codeTableFieldMap: CodeTableFieldMapResponse?
    ) {
        try {
            // Get function from server
            val functionDetail = projectService.functionService.getFunctionByNameFlexible(functionName)

            if (functionDetail == null) {
                projectService.showNotification("Service Function '$functionName' not found in server")
                return
            }

            // Show dialog on EDT
            ApplicationManager.getApplication().invokeAndWait {
                // Unlike the API dialog, this dialog receives only the project.
                val dialog = AddServiceFunctionDialog(projectService.project)

                dialog.title = "Edit Service Function Metadata"
                dialog.populateModules(groupModuleData.moduleCodeTable)
                dialog.populateGroups(groupModuleData.groupCodeTable)

                if (codeTableFieldMap != null) {
                    dialog.populateCodeTableData(codeTableFieldMap)
                }

                // Prefill is deferred for the same reason as in the API path, so it lands after
                // the modal dialog opens.
                SwingUtilities.invokeLater {
                    dialog.prefillFromFlexible(functionDetail)
                }

                if (dialog.showAndGet()) {
                    // Get existing data and update with dialog selections
                    val updatedData = functionDetail.getAllFields().toMutableMap()

                    // Overwrite the fields edited in the dialog
                    dialog.getSelectedModuleId()?.let { updatedData["ModuleId"] = it }
                    dialog.getSelectedGroupId()?.let { updatedData["GroupId"] = it }
                    // The function payload overwrites only status, scope, description and name
                    // beyond module and group.
                    updatedData["Status"] = dialog.getSelectedStatus()
                    updatedData["FuncScope"] = dialog.getSelectedFuncScope()
                    updatedData["Description"] = dialog.getDescription()
                    updatedData["Name"] = dialog.getFunctionName()

                    // Make POST request
                    val config = projectService.getConfig()
                    val client = projectService.apiClient
                        .createHttpClient(config.testUrl, null, Environment.TEST)

                    val savePath = UrlUtils.getFunctionSavePath(config.testUrl)
                    val responseBody = client.post(savePath, updatedData)

                    // The function response is also parsed as ApiDetail, which is the type
                    // updateLocalMetadata expects.
                    val savedFunctionDetail = gson.fromJson(responseBody, ApiDetail::class.java)

                    // Update local metadata.json
                    try {
                        // Type "function" selects both the metadata file location and the
                        // top-level JSON key.
                        updateLocalMetadata(functionName, "function", savedFunctionDetail)
                    } catch (e: Exception) {
                        projectService.log("Warning: Failed to update local metadata.json: ${e.message}")
                    }

                    projectService.showNotification("Service Function metadata updated: ${savedFunctionDetail.name}")
                } else {
                    projectService.log("Edit Service Function metadata dialog cancelled")
                }
            }
        } catch (e: Exception) {
            projectService.handleApiError(e)
        }
    }

    /**
     * Save file if it has unsaved changes
     */
    private fun saveFile(file: VirtualFile) {
        // Edits are only found here when the file has a document loaded; otherwise there is
        // nothing to save.
        val documentManager = FileDocumentManager.getInstance()
        val application = ApplicationManager.getApplication()
        val document = application.runReadAction<Document?> {
            documentManager.getDocument(file)
        } ?: return

        // The save runs on the EDT, and this call blocks the calling thread until it completes.
        application.invokeAndWait {
            if (documentManager.isDocumentUnsaved(document)) {
                documentManager.saveDocument(document)
            }
        }
    }

    /**
     * Update local metadata.json file with saved server response
     */
    private fun updateLocalMetadata(
        objectName: String,
        type: String,
        savedDetail: ApiDetail
    ) {
        // MetadataPathUtils resolves the file path from project, kind and object name.
        val metadataFile = MetadataPathUtils.getMetadataFile(
            projectService.project,
            type,
            objectName
        )

        // Produces JSON like {"api": {...saved record...}, "local": {"savedAt": "...",
        // "pluginVersion": "1.0.0", "savedBy": "IComposer Plugin", "environment": "test"}},
        // replacing the whole file content. Any other keys previously in the file are lost.
        val updatedMetadata = mapOf(
            type to savedDetail,
            "local" to mapOf(
                "savedAt" to Instant.now().toString(),
                "pluginVersion" to "1.0.0",
                "savedBy" to "IComposer Plugin",
                "environment" to "test"
            )
        )

        val prettyGson = GsonBuilder().setPrettyPrinting().create()
        // writeString creates or truncates the file but not missing parent directories. Any
        // IOException propagates to the caller's warning log.
        Files.writeString(metadataFile, prettyGson.toJson(updatedMetadata))
    }
}
