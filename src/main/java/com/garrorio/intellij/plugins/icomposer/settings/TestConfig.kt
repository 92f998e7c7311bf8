package com.garrorio.intellij.plugins.icomposer.settings

/**
 * Test environment configuration.
 *
 * @property url     TEST base URL (optional).
 * @property token   TEST token (optional).
 * @property userName TEST username.
 * @property tenantCode TEST tenant code.
 * @property sameAsMc If true, TEST password mirrors MC password (derived at runtime).
 *
 * Passwords are not stored as plain fields; see [PasswordManager].
 */
data class TestConfig(
    var url: String = "",
    var token: String = "",
    var userName: String = "",
    var tenantCode: String = "",
    var sameAsMc: Boolean = false
)
