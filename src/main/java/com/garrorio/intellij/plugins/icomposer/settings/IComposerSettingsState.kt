/*
 * Holds per-project plugin settings that the IntelliJ persistence framework saves to the workspace
 * file. The data lives in four nested config objects, and the flat properties read and write
 * through to them, so either form shows the same values. The framework calls getState to serialize
 * the live instance and loadState to copy a deserialized bean onto it. getInstance fetches the
 * component as a project service.
 */
package com.garrorio.intellij.plugins.icomposer.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.XmlSerializerUtil
import com.intellij.util.xmlb.annotations.Transient

/**
 * The workspace-file macro keeps these values in per-user project storage.
 */
@State(name = "org.jetbrains.plugins.icomposer.settings.IComposerSettingsState", storages = [Storage("\$WORKSPACE_FILE\$")])
class IComposerSettingsState : PersistentStateComponent<IComposerSettingsState> {

    var mcConfig = McConfig()
    var testConfig = TestConfig()
    var multipleBranchConfig = MultipleBranchConfig()
    var otherConfig = OtherConfig()
    
    /**
     * Defaults to DEV until a stored value is loaded.
     */
    var codeSource: CodeSource = CodeSource.DEV
    var mcUserPasswordEncrypted: String = ""
    var testUserPasswordEncrypted: String = ""
    var reloadPreferences = ReloadPreferences()

    /**
     * Flat accessors like this one keep no state of their own, so writing mcUrl changes
     * mcConfig.url and the other way round.
     */
    var mcUrl: String get() = mcConfig.url; set(v) { mcConfig.url = v }
    @Deprecated("Token is now managed via CLI cache/AuthService, not Settings", ReplaceWith(""))
    var mcToken: String get() = mcConfig.token; set(v) { mcConfig.token = v }
    var mcUserName: String get() = mcConfig.userName; set(v) { mcConfig.userName = v }
    var mcTenantCode: String get() = mcConfig.tenantCode; set(v) { mcConfig.tenantCode = v }

    /**
     * This flag switches only testUserName and testTenantCode to MC values; testUrl always reads
     * testConfig.url.
     */
    var testSameAsMc: Boolean get() = testConfig.sameAsMc; set(v) { testConfig.sameAsMc = v }
    var testUrl: String get() = testConfig.url; set(v) { testConfig.url = v }
    @Deprecated("Token is now managed via CLI cache/AuthService, not Settings", ReplaceWith(""))
    var testToken: String get() = testConfig.token; set(v) { testConfig.token = v }
    /**
     * While sameAsMc is true, these getters return the MC values, so a value set here stays hidden
     * until sameAsMc is false. They are not stored, so loading cannot write MC values over testConfig.
     */
    @get:Transient
    var testUserName: String get() = if (testConfig.sameAsMc) mcConfig.userName else testConfig.userName; set(v) { testConfig.userName = v }
    @get:Transient
    var testTenantCode: String get() = if (testConfig.sameAsMc) mcConfig.tenantCode else testConfig.tenantCode; set(v) { testConfig.tenantCode = v }

    var multipleBranchEnabled: Boolean get() = multipleBranchConfig.enabled; set(v) { multipleBranchConfig.enabled = v }
    // Shares the same flag as multipleBranchEnabled
    var bizAssetEnabled: Boolean get() = multipleBranchConfig.enabled; set(v) { multipleBranchConfig.enabled = v }
    /**
     * Reads true only when mode is HOTFIX; setting false stores NORMAL, so any other mode is
     * overwritten.
     */
    var isHotfixMode: Boolean get() = multipleBranchConfig.mode == BranchMode.HOTFIX; set(v) { multipleBranchConfig.mode = if (v) BranchMode.HOTFIX else BranchMode.NORMAL }
    var branchMode: BranchMode get() = multipleBranchConfig.mode; set(v) { multipleBranchConfig.mode = v }
    var gitAddress: String get() = multipleBranchConfig.gitAddress; set(v) { multipleBranchConfig.gitAddress = v }
    var branchName: String get() = multipleBranchConfig.branchName; set(v) { multipleBranchConfig.branchName = v }

    var autoLoadPom: Boolean get() = otherConfig.autoLoadPom; set(v) { otherConfig.autoLoadPom = v }
    var autoLoadLingmaRules: Boolean get() = otherConfig.autoLoadLingmaRules; set(v) { otherConfig.autoLoadLingmaRules = v }

    /**
     * Returns this instance itself, so the framework serializes the current values without copying
     * them first.
     */
    override fun getState(): IComposerSettingsState = this
    /**
     * Copies the loaded bean's properties onto this instance, so callers already holding it see
     * the loaded values.
     */
    override fun loadState(state: IComposerSettingsState) { XmlSerializerUtil.copyBean(state, this) }
    companion object {
        @JvmStatic
        fun getInstance(project: Project): IComposerSettingsState = project.getService(IComposerSettingsState::class.java)
    }
}
