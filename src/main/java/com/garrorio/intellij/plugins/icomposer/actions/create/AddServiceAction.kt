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
 * Add Service Function action for creating new service functions in IComposer.
 * 
 * This action allows users to:
 * - Open a dialog to create a new service function
 * - Specify the function name and target Module-Group combination
 * - Save the function in the portal (and the runtime when needed) and create the local file
 */
class AddServiceAction : BaseAction(
    text = "Add Service Function",
    description = "Add a new Service Function in IComposer",
    icon = null
) {
    
    override fun getTaskTitle(): String = "Adding Service Function"
    
    /**
     * Loads the lookup tables, then on the EDT asks for input, and on a pooled thread saves to the
     * portal, then to the runtime unless the check says to skip it, and finally writes the local file.
     */
    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        // Set the command name
        projectService.currentCommandName = "AddServiceFunction"
        
        // Load group and module data first, then show dialog
        var moduleData: List<CodeTableItem>? = null
        var groupData: List<CodeTableItem>? = null
        var codeTableFieldMap: CodeTableFieldMapResponse? = null
        
        // This runs on the progress task's thread and blocks it until both lookups finish, so the
        // dialog never opens before the data is loaded.
        runBlocking {
            try {
                // Load both group and module data
                val apiService = projectService.apiService
                val groupModuleData = apiService.getAllGroupModuleCodeTable()
                moduleData = groupModuleData.moduleCodeTable
                groupData = groupModuleData.groupCodeTable
                codeTableFieldMap = apiService.loadCodeTableFieldMap()
                
                // Print out the group and module data structure for debugging
                println("=== Group and Module Data Structure for Service Function ==")
                println("Modules loaded: ${groupModuleData.moduleCodeTable.size}")
                println("Groups loaded: ${groupModuleData.groupCodeTable.size}")
                
                println("\n--- Module Data ---")
                groupModuleData.moduleCodeTable.forEach { module ->
                    println("Module: ${module.text} (ID: ${module.id})")
                }
                
                println("\n--- Group Data ---")
                groupModuleData.groupCodeTable.forEach { group ->
                    println("Group: ${group.text} (ID: ${group.id}, Filter: ${group.filter})")
                }
                
                println("=== End of Data Structure ===\n")
                
            } catch (e: Exception) {
                // If only loadCodeTableFieldMap fails, the module and group lists were already
                // assigned. The dialog then shows them but leaves the status and funcScope boxes
                // empty.
                println("Failed to load group and module data: ${e.message}")
                e.printStackTrace()
                // Dialog will still show but without pre-loaded options
            }
        }
        
        // Show dialog on EDT (Event Dispatch Thread)
        ApplicationManager.getApplication().invokeLater {
            val dialog = AddServiceFunctionDialog(project)
            
            // Populate the data if loaded successfully
            moduleData?.let { dialog.populateModules(it) }
            groupData?.let { dialog.populateGroups(it) }
            
            // Populate status and funcScope combobox
            if (codeTableFieldMap != null) {
                // The captured var is assigned inside the runBlocking lambda, so Kotlin cannot
                // smart-cast it here. That is why this line uses !! and the lines above use ?.let.
                dialog.populateCodeTableData(codeTableFieldMap!!)
            }
            
            // showAndGet blocks until the modal closes and returns true only when it is confirmed
            // with OK.
            if (dialog.showAndGet()) {
                val functionName = dialog.getFunctionName()
                val selectedModule = dialog.getSelectedModule()
                val selectedGroup = dialog.getSelectedGroup()
                val selectedModuleId = dialog.getSelectedModuleId()
                val selectedGroupId = dialog.getSelectedGroupId()
                val status = dialog.getSelectedStatus()
                val funcScope = dialog.getSelectedFuncScope()
                val description = dialog.getDescription()

                println("=== User Selection ===")
                println("Function Name: $functionName")
                println("Selected Module-Group: $selectedModule-$selectedGroup")
                println("Module ID: $selectedModuleId, Group ID: $selectedGroupId")
                println("Description: $description")
                println("=======================")

                // Without both Ids, nothing is saved, and the user gets no notification, only
                // console output.
                if (selectedModuleId == null || selectedGroupId == null) {
                    println("Error: Missing module or group selection")
                    return@invokeLater
                }

                // The saves run on a pooled thread, so the network calls do not freeze the EDT;
                // notifications are queued back to it with invokeLater.
                ApplicationManager.getApplication().executeOnPooledThread { runBlocking {
                    try {
                        val apiService = projectService.apiService

                        // Step 1: Save to Portal first (to generate valid ID)
                        val portalFunction = apiService.createNewServiceFunctionInPortal(
                            functionName = functionName,
                            moduleId = selectedModuleId,
                            groupId = selectedGroupId,
                            status = status,
                            funcScope = funcScope,
                            description = description
                        )

                        // The portal is written first because its Id becomes the runtime record's
                        // OldPrimaryKey. Without an Id there is nothing to link, so the flow stops
                        // before any runtime write.
                        val portalId = portalFunction?.id
                        if (portalFunction == null || portalId == null) {
                            println("Error: Portal Service Function save returned null or missing Id")
                            // Queued on the EDT, where the notification is shown.
                            ApplicationManager.getApplication().invokeLater {
                                projectService.showNotification("Service Function creation failed: portal Id is missing")
                            }
                            // This leaves only the runBlocking block. Nothing follows it on the
                            // pooled thread, so the action ends here.
                            return@runBlocking
                        }

                        println("=== Portal Service Function Saved Successfully ===")
                        println("Portal Function ID: $portalId")
                        println("Function Name: ${portalFunction.name}")
                        println("Function Path: ${portalFunction.path}")
                        println("Module ID: ${portalFunction.moduleId}")
                        println("Group ID: ${portalFunction.groupId}")
                        println("Status: ${portalFunction.status}")
                        println("=================================================")

                        // Step 2: If portal == runtime endpoint, skip runtime create to avoid double-write
                        val shouldSkipRuntimeSave = try {
                            projectService.functionService.shouldSkipRuntimeSaveAfterPortalCreateByName(functionName, portalId)
                        } catch (_: Exception) {
                            false
                        }

                        if (shouldSkipRuntimeSave) {
                            // This call sits inside the outer try. If it throws, the outer catch
                            // only logs it, so no local file is created and the user sees no
                            // notification, though the portal record already exists.
                            apiService.triggerBizAssetCreate("groovy-function", functionName)
                            println("Runtime URL appears to point to Portal; skipping runtime save to avoid double-write.")
                            try {
                                // In this path the local file is built from the portal response,
                                // because no runtime record was created.
                                apiService.createLocalFileForSavedServiceFunction(portalFunction, project)
                                ApplicationManager.getApplication().invokeLater {
                                    projectService.showNotification("Service Function '${portalFunction.name}' created successfully!")
                                }
                            } catch (e: Exception) {
                                println("Service Function saved but failed to create local file: ${e.message}")
                                e.printStackTrace()
                                ApplicationManager.getApplication().invokeLater {
                                    projectService.showNotification("Service Function '${portalFunction.name}' created successfully, but local file creation failed!")
                                }
                            }
                            return@runBlocking
                        }

                        // Step 3: Save to Runtime with portal ID mapped to OldPrimaryKey
                        val runtimeFunction = apiService.saveNewServiceFunctionLinkedToPortal(
                            portalId = portalId,
                            functionName = functionName,
                            moduleId = selectedModuleId,
                            groupId = selectedGroupId,
                            status = status,
                            funcScope = funcScope,
                            description = description
                        )

                        if (runtimeFunction == null) {
                            println("Error: Runtime Service Function save returned null (portal created: $portalId)")
                            ApplicationManager.getApplication().invokeLater {
                                // The portal record stays in place when the runtime save fails.
                                // Its Id goes into the message so the two sides can be matched up
                                // later.
                                projectService.showNotification("Service Function '$functionName' created in portal (Id=$portalId), but runtime save failed!")
                            }
                            return@runBlocking
                        }

                        // As in the skip path, a failure here happens after the runtime save
                        // succeeded, and it ends in the outer catch with no local file and no
                        // notification.
                        apiService.triggerBizAssetCreate("groovy-function", functionName)

                        println("=== Runtime Service Function Saved Successfully ===")
                        println("Runtime Function ID: ${runtimeFunction.id}")
                        println("Portal Function ID (OldPrimaryKey): ${runtimeFunction.oldPrimaryKey}")
                        println("Function Name: ${runtimeFunction.name}")
                        println("Function Path: ${runtimeFunction.path}")
                        println("Module ID: ${runtimeFunction.moduleId}")
                        println("Group ID: ${runtimeFunction.groupId}")
                        println("Status: ${runtimeFunction.status}")
                        println("==================================================")

                        // Step 4: Create local file using the response data
                        try {
                            apiService.createLocalFileForSavedServiceFunction(runtimeFunction, project)

                            println("=== Local File Created ===")
                            println("Service Function file structure created following reload logic")
                            println("Check src/ folder for the new Service Function file")
                            println("========================")

                            // Show success notification
                            ApplicationManager.getApplication().invokeLater {
                                projectService.showNotification("Service Function '${runtimeFunction.name}' created successfully!")
                            }
                        } catch (e: Exception) {
                            println("Service Function saved but failed to create local file: ${e.message}")
                            e.printStackTrace()

                            // Show partial success notification
                            ApplicationManager.getApplication().invokeLater {
                                projectService.showNotification("Service Function '${runtimeFunction.name}' created successfully, but local file creation failed!")
                            }
                        }

                    } catch (e: Exception) {
                        println("Failed to save Service Function: ${e.message}")
                        e.printStackTrace()
                    }
                } }
            } else {
                println("Add Service Function dialog was cancelled")
            }
        }
    }
}
