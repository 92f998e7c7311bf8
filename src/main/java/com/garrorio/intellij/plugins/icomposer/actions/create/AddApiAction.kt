/*
 * Adds a new API record in IComposer through a dialog, then saves it to the server and creates its
 * local files. The module and group code tables and the code-table field map are loaded first,
 * while the calling thread waits. The dialog is then queued onto the event dispatch thread and
 * filled with whatever loaded. After OK, a pooled thread creates the portal API and, unless the
 * service reports the runtime would duplicate it, saves a runtime API linked to the portal Id.
 * Either path then writes local files from the saved record, and user notifications are queued
 * back with invokeLater.
 */
package com.garrorio.intellij.plugins.icomposer.actions.create

import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.models.CodeTableFieldMapResponse
import com.garrorio.intellij.plugins.icomposer.models.CodeTableItem
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * BaseAction is given the display text and a null third argument, and the task title comes from
 * getTaskTitle. The ProgressIndicator passed to performAction is never updated here.
 */
class AddApiAction : BaseAction("Add API", "Add a new API in IComposer", null) {
    
    override fun getTaskTitle(): String = "Adding API"
    
    override fun performAction(
        project: Project,
        projectService: IComposerProjectService,
        indicator: ProgressIndicator
    ) {
        // The command name is set on the shared project service before any server call, and this
        // action never resets it.
        projectService.currentCommandName = "AddApi"
        
        // Load all group and module data from server
        var moduleData: List<CodeTableItem>? = null
        // These nullable locals are captured by the dialog lambda below. Each one stays null if
        // its load throws, and the dialog then skips the matching populate call.
        var groupData: List<CodeTableItem>? = null
        var codeTableFieldMap: CodeTableFieldMapResponse? = null
        
        // runBlocking holds the calling thread until both loads end or fail, so the dialog is
        // always queued after the data is known.
        runBlocking {
            // Exceptions are caught here, so a failed load still opens the dialog. If the
            // code-table call succeeds but loadCodeTableFieldMap throws, modules and groups are
            // kept and only codeTableFieldMap stays null.
            try {
                val apiService = projectService.apiService
                val result = apiService.getAllGroupModuleCodeTable()
                moduleData = result.moduleCodeTable
                groupData = result.groupCodeTable
                
                // This runs only after getAllGroupModuleCodeTable has returned, one call after the
                // other rather than in parallel.
                codeTableFieldMap = apiService.loadCodeTableFieldMap()
                
                // Print the data structure for debugging
                println("=== Group and Module Data Structure ===")
                println("Modules loaded: ${result.moduleCodeTable.size}")
                println("Groups loaded: ${result.groupCodeTable.size}")
                
                println("\n--- Module Data ---")
                result.moduleCodeTable.forEach { module ->
                    println("Module: ${module.text} (ID: ${module.id})")
                }
                
                println("\n--- Group Data ---")
                result.groupCodeTable.forEach { group ->
                    println("Group: ${group.text} (ID: ${group.id}, Filter: ${group.filter})")
                }
                println("=== End of Data Structure ===\n")
                
            } catch (e: Exception) {
                println("Failed to load group and module data: ${e.message}")
                e.printStackTrace()
            }
        }
        
        // Show dialog to add new API
        ApplicationManager.getApplication().invokeLater {
            // The populate calls run inside apply, which fills the combo data before showAndGet
            // makes the dialog visible.
            val dialog = AddApiDialog(project, projectService).apply {
                // Populate with server data if available
                moduleData?.let { populateModules(it) }
                groupData?.let { populateGroups(it) }
                codeTableFieldMap?.let { populateCodeTableData(it) }
            }
            
            // showAndGet blocks this lambda while the dialog is modal and returns true only when
            // it is confirmed.
            if (dialog.showAndGet()) {
                // Every value is read from the dialog here, on the event dispatch thread. The
                // pooled thread below only uses these captured copies and never touches the
                // dialog.
                val restfulName = dialog.getRestfulName()
                val serviceName = dialog.getServiceName()
                val selectedModule = dialog.getSelectedModule()
                val selectedGroup = dialog.getSelectedGroup()
                val selectedModuleId = dialog.getSelectedModuleId()
                val selectedGroupId = dialog.getSelectedGroupId() // API Group ID from backend
                
                // Get all the new properties from dialog
                val status = dialog.getSelectedStatus()
                val requestMethod = dialog.getSelectedRequestMethod()
                val requestType = dialog.getSelectedRequestType()
                val requestModelId = dialog.getSelectedRequestModelId()
                val responseType = dialog.getSelectedResponseType()
                val responseModelId = dialog.getSelectedResponseModelId()
                val apiPath = dialog.getApiPath()
                val description = dialog.getDescription()
                val isSse = dialog.getIsSse()
                val integration = dialog.getIntegration()
                
                // Log user selection to console
                println("=== User Selection ===")
                println("Restful Name: $restfulName")
                println("Service Name: $serviceName")
                println("Selected Module-Group: $selectedModule-$selectedGroup")
                println("Module ID: $selectedModuleId, Group ID: $selectedGroupId")
                println("Status: $status, Request Method: $requestMethod, Request Type: $requestType, RequestModelId: $requestModelId")
                println("Response Type: $responseType, ResponseModelId: $responseModelId")
                println("API Path: $apiPath, Description: $description, IsSse: $isSse, Integration: $integration")
                println("=======================")
                
                // Call API to save to server
                if (selectedModuleId == null || selectedGroupId == null) {
                    println("Error: Missing module or group selection")
                    return@invokeLater
                }
                
                // The saves run on a pooled thread, so the network calls do not freeze the EDT;
                // notifications are queued back to it with invokeLater.
                ApplicationManager.getApplication().executeOnPooledThread { runBlocking {
                    try {
                        val apiService = projectService.apiService
                        
                        // Step 1) Create the API in Portal first
                        val portalApi = apiService.createNewApiInPortal(
                            restfulName = restfulName,
                            moduleId = selectedModuleId,
                            groupId = selectedGroupId,
                            status = status,
                            requestMethod = requestMethod,
                            requestType = requestType,
                            requestModelId = requestModelId,
                            responseType = responseType,
                            responseModelId = responseModelId,
                            apiPath = apiPath,
                            description = description,
                            isSse = isSse,
                            integration = integration
                        )

                        // A null record and a record with a null Id are treated the same. Both
                        // stop the flow before any runtime save or file creation.
                        val portalId = portalApi?.id
                        if (portalId == null) {
                            println("Error: Portal API save returned null or missing Id")
                            ApplicationManager.getApplication().invokeLater {
                                projectService.showNotification("API creation failed: portal Id is missing")
                            }
                            // return@runBlocking ends only the coroutine block. Nothing that
                            // follows runs, and the portal may still hold a record the server
                            // created without returning its Id.
                            return@runBlocking
                        }

                        println("=== Portal API Saved Successfully ===")
                        println("Portal API ID: $portalId")
                        println("API Name: ${portalApi.name}")
                        println("API Path: ${portalApi.path}")
                        println("Module ID: ${portalApi.moduleId}")
                        println("Group ID: ${portalApi.groupId}")
                        println("Status: ${portalApi.status}")
                        println("====================================")
                        
                        // If runtime URL points to the same Portal server, calling runtime create
                        // again would write the asset twice.
                        val skipRuntimeSave = try {
                            apiService.shouldSkipRuntimeSaveAfterPortalCreateByName(restfulName, portalId)
                        } catch (e: Exception) {
                            // If duplication can't be detected, do the runtime save as usual.
                            false
                        }

                        // In the skip branch, the asset trigger runs outside the inner try. If it
                        // throws, the outer catch only prints, no notification is shown, and no
                        // local file is created.
                        if (skipRuntimeSave) {
                            // Trigger workflow asset creation
                            apiService.triggerBizAssetCreate(
                                icmpGroup = "groovy-restful",
                                name = restfulName
                            )
                            println("Runtime URL appears to point to Portal; skipping runtime save to avoid double-write.")

                            // Step 2) Create local files for the saved API
                            try {
                                // Here the local file is built from the portal record, because no
                                // runtime record exists in this branch.
                                apiService.createLocalFileForSavedApi(portalApi, project)
                                ApplicationManager.getApplication().invokeLater {
                                    projectService.showNotification("API '${portalApi.name}' created successfully!")
                                }
                            } catch (fileError: Exception) {
                                println("API saved but failed to create local file: ${fileError.message}")
                                fileError.printStackTrace()
                                ApplicationManager.getApplication().invokeLater {
                                    projectService.showNotification("API '${portalApi.name}' created successfully, but local file creation failed!")
                                }
                            }

                            // Returning here keeps the linked runtime save below from running
                            // after the portal-only path.
                            return@runBlocking
                        }

                        // Step 2) Runtime variant linked to the portal API (portalId as OldPrimaryKey)
                        val runtimeApi = apiService.saveNewApiLinkedToPortal(
                            portalId = portalId,
                            restfulName = restfulName,
                            moduleId = selectedModuleId,
                            groupId = selectedGroupId,
                            status = status,
                            requestMethod = requestMethod,
                            requestType = requestType,
                            requestModelId = requestModelId,
                            responseType = responseType,
                            responseModelId = responseModelId,
                            apiPath = apiPath,
                            description = description,
                            isSse = isSse,
                            integration = integration
                        )
                        
                        // A null result means the portal record exists but the runtime one does
                        // not. The else branch names the portal Id, so that record can be found.
                        if (runtimeApi != null) {
                            // Trigger workflow asset creation
                            apiService.triggerBizAssetCreate(
                                icmpGroup = "groovy-restful",
                                name = restfulName
                            )
                            println("=== Runtime API Saved Successfully ===")
                            println("Runtime API ID: ${runtimeApi.id}")
                            println("Portal API ID (OldPrimaryKey): ${runtimeApi.oldPrimaryKey}")
                            println("API Name: ${runtimeApi.name}")
                            println("API Path: ${runtimeApi.path}")
                            println("Module ID: ${runtimeApi.moduleId}")
                            println("Group ID: ${runtimeApi.groupId}")
                            println("Status: ${runtimeApi.status}")
                            println("=====================================")
                            
                            // Step 3: Create local file structure following reload logic
                            try {
                                // This path builds the local file from the runtime record, not the
                                // portal record. A failure only changes the notification text,
                                // because both server saves have already succeeded.
                                apiService.createLocalFileForSavedApi(runtimeApi, project)
                                println("=== Local File Created ===")
                                println("API file structure created following reload logic")
                                println("Check src/ folder for the new API file")
                                println("========================")
                                
                                // Show success notification
                                ApplicationManager.getApplication().invokeLater {
                                    projectService.showNotification("API '${runtimeApi.name}' created successfully!")
                                }
                            } catch (fileError: Exception) {
                                println("API saved but failed to create local file: ${fileError.message}")
                                fileError.printStackTrace()
                                ApplicationManager.getApplication().invokeLater {
                                    projectService.showNotification("API '${runtimeApi.name}' created successfully, but local file creation failed!")
                                }
                            }
                        } else {
                            println("Error: Runtime API save returned null (portal created: $portalId)")
                            ApplicationManager.getApplication().invokeLater {
                                projectService.showNotification("API '$restfulName' created in portal (Id=$portalId), but runtime save failed!")
                            }
                        }
                        
                    } catch (e: Exception) {
                        println("Failed to save API: ${e.message}")
                        e.printStackTrace()
                    }
                } }
            } else {
                // On cancel no save is attempted, and the data loaded earlier is simply dropped.
                println("Add API dialog was cancelled")
            }
        }
    }
}
