/*
 * Backs the iComposer project settings page by moving values between an IComposerSettingsComponent
 * form and the persisted IComposerSettingsState, while passwords are kept apart through
 * PasswordManager, keyed by user name. The platform calls createComponent first, then reset to
 * fill the form, isModified to enable Apply, apply to save, and disposeUIResources to drop the
 * form; isModified, apply and reset return early while no form exists. apply validates the
 * BizAsset fields, writes every value, then compares old and new values to decide which auth
 * tokens, MC or TEST, to invalidate. The DEV/test user, password and tenant are only read and
 * written while DEV is not the same as MC.
 */
package com.garrorio.intellij.plugins.icomposer.settings

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.services.AuthService
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.services.PortalEnvService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/**
 * Settings page for iComposer.
 */
class IComposerSettingsConfigurable(private val project: Project) : SearchableConfigurable {

    /**
     * Null until createComponent runs and again after disposeUIResources; isModified, apply and
     * reset return early while it is null.
     */
    private var settingsComponent: IComposerSettingsComponent? = null

    companion object {
        private val LOG = Logger.getInstance(IComposerSettingsConfigurable::class.java)
    }

    /**
     * The id is the fully qualified class name written as a literal, so renaming the class does
     * not change it.
     */
    override fun getId(): String = "com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsConfigurable"

    override fun getDisplayName(): String = IComposerBundle.message("icomposer.settings.title")

    /**
     * Builds a new form each time the page opens and starts a background refresh of the portal
     * environment cache without waiting for it.
     */
    override fun createComponent(): JComponent {
        settingsComponent = IComposerSettingsComponent(project)
        settingsComponent?.clearValidationErrors()
        
        // Refresh the portal env cache in background to avoid blocking EDT
        ApplicationManager.getApplication().executeOnPooledThread {
            // A refresh that throws is only logged at debug level, so the page still opens.
            try {
                val service = project.getService(IComposerProjectService::class.java)
                // Either the project service or its portalEnvService may be null; the ?. calls
                // then skip the refresh.
                val portalEnvService: PortalEnvService? = service?.portalEnvService
                
                portalEnvService?.refreshCache()
            } catch (e: Exception) {
                LOG.debug("Failed to refresh portal env cache: ${e.message}")
            }
        }
        
        // settingsComponent was assigned a few lines above, and the pooled task never touches it.
        return settingsComponent!!.panel
    }

    override fun isModified(): Boolean {
        val settings = IComposerSettingsState.getInstance(project)
        val comp = settingsComponent ?: return false

        // Check password changes (stored separately)
        val currentMcPassword = comp.mcUserPassword
        // Saved passwords are looked up under the user names currently in the form, so editing
        // only a user name compares against the password stored for that new name.
        val savedMcPassword = PasswordManager.getMcUserPassword(project, comp.mcUserName)
        val currentTestPassword = comp.testUserPassword
        val savedTestPassword = PasswordManager.getTestUserPassword(project, comp.testUserName)

        // The form's devSameAsMc maps to testSameAsMc in state. Test user, password and tenant
        // count only while DEV is separate; for example, with devSameAsMc true an edited test
        // tenant code alone leaves the result false. testUrl is always compared, and
        // bizAssetEnabled is not compared because apply derives it from codeSource.
        return comp.devSameAsMc != settings.testSameAsMc ||
            comp.mcUrl != settings.mcUrl ||
            comp.mcUserName != settings.mcUserName ||
            currentMcPassword != savedMcPassword ||
            comp.mcTenantCode != settings.mcTenantCode ||
            comp.testUrl != settings.testUrl ||
            (!comp.devSameAsMc && (
                comp.testUserName != settings.testUserName ||
                currentTestPassword != savedTestPassword ||
                comp.testTenantCode != settings.testTenantCode
            )) ||
            comp.autoLoadPom != settings.autoLoadPom ||
            comp.autoLoadLingmaRules != settings.autoLoadLingmaRules ||
            comp.codeSource != settings.codeSource ||
            comp.gitAddress != settings.gitAddress ||
            comp.branchName != settings.branchName
    }

    @Throws(ConfigurationException::class)
    override fun apply() {
        LOG.debug("IComposerSettingsConfigurable.apply() called")
        // Without a form there is nothing to save, so the call does nothing.
        val comp = settingsComponent ?: return

        val settings = IComposerSettingsState.getInstance(project)

        // Read previous values for change detection
        val previousMcUrl = settings.mcUrl
        val previousMcUser = settings.mcUserName
        // Previous passwords are read under the previous user names before anything is written, so
        // the change checks below compare against what was stored before this apply.
        val previousMcPassword = PasswordManager.getMcUserPassword(project, previousMcUser)
        val previousMcTenant = settings.mcTenantCode

        val previousTestUrl = settings.testUrl
        val previousTestUser = settings.testUserName
        val previousTestPassword = PasswordManager.getTestUserPassword(project, previousTestUser)
        val previousTestTenant = settings.testTenantCode

        // URL is fixed, no validation needed
        val fixedUrl = comp.mcUrl.trim()
        // fixedUrl is only used for this log line; the saved URL comes from comp.mcUrl below.
        LOG.debug("Server URL is fixed internally: '$fixedUrl'")

        // BizAsset validation
        if (comp.bizAssetEnabled) {
            // The trimmed values are used only for the emptiness checks; the untrimmed form values
            // are what get saved below.
            val gitAddress = comp.gitAddress.trim()
            val branchName = comp.branchName.trim()
            
            if (gitAddress.isEmpty()) {
                LOG.warn("Git Address is empty when BizAsset is enabled")
                // Throwing before any setter runs leaves the stored settings unchanged and lets
                // the platform show the message on the page.
                throw ConfigurationException(
                    "Git Address is required when BizAsset Configuration is enabled."
                )
            }
            if (branchName.isEmpty()) {
                LOG.warn("Branch Name is empty when BizAsset is enabled")
                throw ConfigurationException(
                    "Branch Name is required when BizAsset Configuration is enabled."
                )
            }
        }
        
        LOG.info("Saving settings...")

        // Save non-sensitive settings
        settings.mcUrl = comp.mcUrl.removeSuffix("/")
        settings.mcUserName = comp.mcUserName
        // Password stored separately via PasswordManager
        PasswordManager.storeMcUserPassword(project, comp.mcUserName, comp.mcUserPassword)
        settings.mcTenantCode = comp.mcTenantCode
        settings.testSameAsMc = comp.devSameAsMc
        settings.testUrl = comp.testUrl.removeSuffix("/")
        // When DEV shares the MC credentials, the stored test user, password and tenant are left
        // as they were.
        if (!comp.devSameAsMc) {
            settings.testUserName = comp.testUserName
            // Password stored separately via PasswordManager
            PasswordManager.storeTestUserPassword(project, comp.testUserName, comp.testUserPassword)
            settings.testTenantCode = comp.testTenantCode
        }
        settings.autoLoadPom = comp.autoLoadPom
        settings.autoLoadLingmaRules = comp.autoLoadLingmaRules
        settings.codeSource = comp.codeSource
        // Recomputed from codeSource instead of copied from the form, so it is true only for
        // BIZASSET.
        settings.bizAssetEnabled = (comp.codeSource == CodeSource.BIZASSET)
        settings.gitAddress = comp.gitAddress
        settings.branchName = comp.branchName

        // Determine what changed
        val mcChanged = (previousMcUrl != settings.mcUrl) ||
                (previousMcUser != settings.mcUserName) ||
                (previousMcPassword != comp.mcUserPassword) ||
                (previousMcTenant != settings.mcTenantCode)

        // mcChanged compares the password with the form value because passwords are not held in
        // settings.
        val testUrlChanged = (previousTestUrl != settings.testUrl)
        // When DEV shares MC, the test fields were not written, yet this can still be true if the
        // form's test password differs from the stored one; the TEST check below ignores it in
        // that case.
        val testMetaChanged = (previousTestUser != settings.testUserName) ||
                (previousTestPassword != comp.testUserPassword) ||
                (previousTestTenant != settings.testTenantCode)

        // Invalidate tokens as needed (no automatic refresh)
        val svc = project.getService(IComposerProjectService::class.java)
        // A missing project service or auth service turns every invalidation below into a no-op,
        // while the settings stay saved.
        val authService: AuthService? = svc?.authService
        
        // One flag collects both reasons, so the TEST token is invalidated at most once even when
        // both conditions below hold.
        var shouldInvalidateTestToken = false
        
        // If MC credentials changed: invalidate MC token
        if (mcChanged) {
            authService?.invalidate(Environment.MC)
            
            // DEV shares MC credentials, so its token is invalidated too
            if (settings.testSameAsMc) {
                shouldInvalidateTestToken = true
            }
        }
        
        // If DEV environment changed: invalidate DEV token
        if (testUrlChanged || (testMetaChanged && !settings.testSameAsMc)) {
            // Example: with testSameAsMc false and only the test tenant edited, testMetaChanged is
            // true, so the TEST token is dropped while the MC token stays.
            shouldInvalidateTestToken = true
        }
        
        if (shouldInvalidateTestToken) {
            authService?.invalidate(Environment.TEST)
        }
        
        LOG.info("Settings saved successfully")
    }

    override fun reset() {
        val settings = IComposerSettingsState.getInstance(project)
        // With no form there is nothing to fill, so reset does nothing.
        val comp = settingsComponent ?: return
        
        comp.mcUrl = settings.mcUrl
        comp.mcUserName = settings.mcUserName
        // The password is read from PasswordManager under the stored MC user name, not kept in
        // settings.
        comp.mcUserPassword = PasswordManager.getMcUserPassword(project, settings.mcUserName)
        comp.mcTenantCode = settings.mcTenantCode
        comp.testUrl = settings.testUrl
        comp.devSameAsMc = settings.testSameAsMc
        // Keep current DEV fields as-is when DEV is the same as MC
        if (!settings.testSameAsMc) {
            comp.testUserName = settings.testUserName
            comp.testUserPassword = PasswordManager.getTestUserPassword(project, settings.testUserName)
            comp.testTenantCode = settings.testTenantCode
        }
        comp.autoLoadPom = settings.autoLoadPom
        comp.autoLoadLingmaRules = settings.autoLoadLingmaRules
        comp.codeSource = settings.codeSource
        comp.gitAddress = settings.gitAddress
        comp.branchName = settings.branchName
        
        // Clear validation errors when resetting
        comp.clearValidationErrors()
    }

    /**
     * Lets the form release its resources, and clears the field so that isModified, apply and
     * reset return early until createComponent runs again.
     */
    override fun disposeUIResources() {
        settingsComponent?.dispose()
        settingsComponent = null
    }
}
