/*
 * Runs once when a project opens, even during indexing, and decides whether to refresh API tokens
 * and then auto-load the POM and Lingma rules. runActivity first checks that the URL, user name,
 * stored password and tenant code are all set. If they are, it moves the work to a pooled thread,
 * asks the project service's API client which tokens need renewing, and renews only those. It then
 * calls executePostTokenTasks. That loading runs only after token handling finishes without an
 * exception; a missing setting or a token failure skips it and logs why to the project service.
 */
package com.garrorio.intellij.plugins.icomposer.startup

import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.services.LingmaService
import com.garrorio.intellij.plugins.icomposer.services.PomService
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsState
import com.garrorio.intellij.plugins.icomposer.settings.PasswordManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import kotlinx.coroutines.runBlocking

class IComposerStartupActivity : StartupActivity.DumbAware {
    private val LOG = Logger.getInstance(IComposerStartupActivity::class.java)

    /**
     * Check if all required configurations are available for token auto-update
     */
    private fun shouldAutoUpdateToken(settings: IComposerSettingsState, project: Project): Boolean {
        // The password is looked up by project and user name rather than read from settings, so a
        // blank user name still triggers a lookup, though the user-name check below already makes
        // the result false.
        val mcPassword = PasswordManager.getMcUserPassword(project, settings.mcUserName)
        val hasRequiredConfig = settings.mcUrl.isNotBlank() && 
                               settings.mcUserName.isNotBlank() && 
                               mcPassword.isNotBlank() && 
                               settings.mcTenantCode.isNotBlank()
        
        // The password is never logged, only '***' or 'empty', while the other three values are
        // written verbatim.
        LOG.info("Configuration check - mcUrl: '${settings.mcUrl}', mcUserName: '${settings.mcUserName}', mcPassword: '${if (mcPassword.isNotBlank()) "***" else "empty"}', mcTenantCode: '${settings.mcTenantCode}'")
        LOG.info("Should auto update token: $hasRequiredConfig")
        
        return hasRequiredConfig
    }

    /**
     * Get list of missing required configurations for better logging
     */
    private fun getMissingConfigurations(settings: IComposerSettingsState, project: Project): List<String> {
        // Repeats the four checks of shouldAutoUpdateToken so the reported names match the failed
        // condition; for example, a blank URL and tenant code give [mcUrl, mcTenantCode], in check
        // order.
        val mcPassword = PasswordManager.getMcUserPassword(project, settings.mcUserName)
        val missing = mutableListOf<String>()
        if (settings.mcUrl.isBlank()) missing.add("mcUrl")
        if (settings.mcUserName.isBlank()) missing.add("mcUserName")
        if (mcPassword.isBlank()) missing.add("mcUserPassword")
        if (settings.mcTenantCode.isBlank()) missing.add("mcTenantCode")
        return missing
    }

    /**
     * Execute post-token-update tasks (POM and Lingma rules loading)
     */
    private suspend fun executePostTokenTasks(project: Project, projectService: IComposerProjectService) {
        // The outer catch covers failures outside the two task blocks, such as the settings lookup
        // or logging, so nothing escapes into the coroutine in runActivity.
        try {
            // Settings are read again here rather than passed in, so toggles changed while tokens
            // were processed take effect.
            val settings = IComposerSettingsState.getInstance(project)
            
            // Check if both auto-loading features are disabled
            if (!settings.autoLoadPom && !settings.autoLoadLingmaRules) {
                LOG.info("Auto-loading is disabled for both POM and Lingma rules, skipping post-token tasks")
                projectService.log("Auto-loading is disabled, skipping POM and Lingma rules loading")
                return
            }
            
            // Only used for the start message; with both flags on it reads 'POM, Lingma rules'.
            val tasks = mutableListOf<String>()
            if (settings.autoLoadPom) tasks.add("POM")
            if (settings.autoLoadLingmaRules) tasks.add("Lingma rules")
            
            LOG.info("Starting post-token tasks: ${tasks.joinToString(", ")}")
            projectService.log("Starting auto-loading: ${tasks.joinToString(", ")}")
            
            // Load POM file if auto-loading is enabled
            if (!settings.autoLoadPom) {
                LOG.info("POM auto-loading is disabled, skipping")
            } else {
                // Each task has its own try, so a POM failure is logged and the Lingma rules are
                // still fetched afterwards.
                try {
                    val pomService = PomService(projectService)
                    projectService.log("Loading POM file...")
                    pomService.loadPom()
                    LOG.info("POM file loaded successfully")
                    projectService.log("POM file loaded successfully")
                } catch (e: Exception) {
                    LOG.warn("Failed to load POM file", e)
                    projectService.log("Failed to load POM file: ${e.message}")
                }
            }

            // Fetch Lingma rules if auto-loading is enabled
            if (!settings.autoLoadLingmaRules) {
                LOG.info("Lingma rules auto-loading is disabled, skipping")
            } else {
                try {
                    val lingmaService = LingmaService(projectService)
                    projectService.log("Fetching Lingma rules...")
                    lingmaService.getLingmaRules()
                    LOG.info("Lingma rules fetched successfully")
                    projectService.log("Lingma rules fetched successfully")
                } catch (e: Exception) {
                    LOG.warn("Failed to fetch Lingma rules", e)
                    projectService.log("Failed to fetch Lingma rules: ${e.message}")
                }
            }

            // Reached even when one or both tasks failed, since their exceptions were already
            // caught and logged above.
            LOG.info("Post-token tasks completed")
            
        } catch (e: Exception) {
            LOG.warn("Failed to execute post-token tasks", e)
            projectService.log("Failed to execute post-token tasks: ${e.message}")
        }
    }

    /**
     * On this thread the work stays limited to reading settings and the stored password; the token
     * calls are deferred to the pooled thread below.
     */
    override fun runActivity(project: Project) {
        LOG.info("IComposer startup activity executing for project: ${project.name}")
        
        try {
            val projectService = project.service<IComposerProjectService>()
            val settings = IComposerSettingsState.getInstance(project)

            // Check if we should perform token update with all required configurations
            if (shouldAutoUpdateToken(settings, project)) {
                LOG.info("Checking token validity and updating if needed for project: ${project.name}")
                
                // Use ApplicationManager to run on background thread
                ApplicationManager.getApplication().executeOnPooledThread {
                    // runBlocking bridges into coroutines so the suspend executePostTokenTasks can
                    // be called, occupying the pooled thread until everything below finishes.
                    runBlocking {
                        try {
                            // First check whether the existing tokens need an update
                            projectService.log("Checking token validity on startup...")
                            val tokenStatus = projectService.apiClient.checkTokensStatus()
                            
                            // For example, needUpdateMc true and needUpdateTest false logs
                            // 'Updating tokens: MC' and calls updateTokensSelectively(true,
                            // false); both true gives 'MC, Test'.
                            if (tokenStatus.needUpdateMc || tokenStatus.needUpdateTest) {
                                // Update only the tokens that need it
                                var updateMessage = "Updating tokens: "
                                val updateParts = mutableListOf<String>()
                                if (tokenStatus.needUpdateMc) updateParts.add("MC")
                                if (tokenStatus.needUpdateTest) updateParts.add("Test")
                                updateMessage += updateParts.joinToString(", ")
                                
                                projectService.log(updateMessage)
                                projectService.apiClient.updateTokensSelectively(tokenStatus.needUpdateMc, tokenStatus.needUpdateTest)
                                LOG.info("Auto token update completed successfully for project: ${project.name}")
                            } else {
                                // All existing tokens are still valid, no need to update
                                projectService.log("All existing tokens are valid, no update needed.")
                                LOG.info("Token validation passed, no update needed for project: ${project.name}")
                            }
                            
                            // After successful token processing, execute POM and Lingma rules loading
                            executePostTokenTasks(project, projectService)
                            
                        } catch (e: Exception) {
                            // Only token check or update failures land here, because
                            // executePostTokenTasks catches its own exceptions; the flags tested
                            // below are the ones read when the activity started.
                            LOG.warn("Failed to validate or update tokens", e)
                            projectService.log("Failed to validate or update tokens on startup: ${e.message}")
                            
                            // Skip POM and Lingma tasks if token processing failed and auto-loading is enabled
                            if (settings.autoLoadPom || settings.autoLoadLingmaRules) {
                                LOG.info("Auto-loading is enabled but token processing failed, skipping POM and Lingma tasks")
                                projectService.log("Cannot perform auto-loading due to token processing failure")
                            } else {
                                LOG.info("Auto-loading is disabled, skipping POM and Lingma tasks")
                            }
                        }
                    }
                }
            } else {
                // The configuration check failed, so no background work is started and neither the
                // tokens nor the post-token tasks are touched.
                LOG.info("Skipping auto token update - required configuration missing for project: ${project.name}")
                val missingConfigs = getMissingConfigurations(settings, project)
                if (missingConfigs.isNotEmpty()) {
                    // Missing names go only to debug level; the info line above records just that
                    // the update was skipped.
                    LOG.debug("Missing configurations: ${missingConfigs.joinToString(", ")}")
                }
                
                // Check if any auto-loading is enabled but configuration is missing
                if (settings.autoLoadPom || settings.autoLoadLingmaRules) {
                    LOG.info("Auto-loading is enabled but token configuration is missing, skipping POM and Lingma tasks")
                    projectService.log("Cannot perform auto-loading due to missing token configuration")
                } else {
                    LOG.info("Auto-loading is disabled, skipping POM and Lingma tasks")
                }
            }

        } catch (e: Exception) {
            // Catches failures on the calling thread only, such as the service or settings lookup;
            // exceptions on the pooled thread are handled inside the coroutine.
            LOG.warn("Failed to execute startup activity", e)
        }
    }
}
