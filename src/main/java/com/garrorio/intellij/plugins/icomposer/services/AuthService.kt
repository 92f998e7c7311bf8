package com.garrorio.intellij.plugins.icomposer.services

import com.intellij.openapi.diagnostic.Logger

/**
 * Entries are logged under the AuthService class category.
 */
private val LOG = Logger.getInstance(AuthService::class.java)
