package com.garrorio.intellij.plugins.icomposer.settings

/**
 * Code source enum for Business Assets configuration.
 */
enum class CodeSource {
    DEV,
    /**
     * On save, apply() sets bizAssetEnabled to true only when this value is chosen.
     */
    BIZASSET
}
