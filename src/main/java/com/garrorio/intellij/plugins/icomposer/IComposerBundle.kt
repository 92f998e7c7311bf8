package com.garrorio.intellij.plugins.icomposer

/**
 * Base name of the message resource bundle, looked up on the classpath.
 */
private const val BUNDLE = "messages.IComposerBundle"
