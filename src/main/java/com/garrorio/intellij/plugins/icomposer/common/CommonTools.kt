package com.garrorio.intellij.plugins.icomposer.common

import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService

/**
 * Shared helpers of a project; it holds none yet.
 */
class CommonTools(projectService: IComposerProjectService)
