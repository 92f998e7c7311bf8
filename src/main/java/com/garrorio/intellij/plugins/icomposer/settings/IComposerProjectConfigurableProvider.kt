/*
 * Registers the iComposer settings page for a project. canCreateConfigurable always returns true,
 * so each request builds a new IComposerSettingsConfigurable bound to this provider's project.
 */
package com.garrorio.intellij.plugins.icomposer.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.project.Project

/**
 * Provider that creates the [IComposerSettingsConfigurable] for a project.
 */
class IComposerProjectConfigurableProvider(
    private val project: Project
) : ConfigurableProvider() {

    override fun createConfigurable(): Configurable? {
        return IComposerSettingsConfigurable(project)
    }

    override fun canCreateConfigurable(): Boolean {
        return true
    }
}
