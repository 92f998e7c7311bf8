package com.garrorio.intellij.plugins.icomposer.settings

import com.garrorio.intellij.plugins.icomposer.utils.EncryptionUtils
import com.intellij.openapi.project.Project

/**
 * Holds no state of its own; each call reads the settings of the given project, so passwords stay
 * separate per project.
 */
object PasswordManager {

    // MC-Passwort: speichern im Project-Scope
    fun storeMcUserPassword(project: Project, username: String, password: String) {
        val settings = IComposerSettingsState.getInstance(project)
        // Speichern des verschlüsselten Passworts direkt im State
        settings.mcUserPasswordEncrypted = EncryptionUtils.encrypt(password)
    }

    // MC-Passwort: laden aus Project-Scope
    fun getMcUserPassword(project: Project, username: String): String {
        val settings = IComposerSettingsState.getInstance(project)
        // Das verschlüsselte Passwort abrufen und entschlüsseln
        return EncryptionUtils.decrypt(settings.mcUserPasswordEncrypted)
    }

    // TEST-Passwort: speichern im Project-Scope
    fun storeTestUserPassword(project: Project, username: String, password: String) {
        val settings = IComposerSettingsState.getInstance(project)
        // Speichern des verschlüsselten Test-Passworts
        settings.testUserPasswordEncrypted = EncryptionUtils.encrypt(password)
    }

    // TEST-Passwort: laden aus Project-Scope
    fun getTestUserPassword(project: Project, username: String): String {
        val settings = IComposerSettingsState.getInstance(project)
        // The flag is checked on every read, so toggling it needs no re-store; the stored test
        // value is kept and returns once the flag is cleared.
        return if (settings.testSameAsMc) {
            // Das MC-Passwort entschlüsseln und zurückgeben, wenn "testSameAsMc" true ist
            EncryptionUtils.decrypt(settings.mcUserPasswordEncrypted)
        } else {
            // Das Test-Passwort entschlüsseln
            EncryptionUtils.decrypt(settings.testUserPasswordEncrypted)
        }
    }
}
