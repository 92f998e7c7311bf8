package com.garrorio.intellij.plugins.icomposer.common

/**
 * Target server of a call: MC is the portal (mcUrl), TEST the dev runtime (testUrl).
 */
enum class Environment { MC, TEST }
