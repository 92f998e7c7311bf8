/*
 * Checks PasswordManager's storage rules on the project settings state. Stored text must not
 * contain the password, and it must differ from a fresh encryption of the same password. Reading
 * must return the original. The DEV password must follow testSameAsMc. Ciphertext with one altered
 * byte must not decrypt to the original.
 */
package com.garrorio.intellij.plugins.icomposer.auth

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsState
import com.garrorio.intellij.plugins.icomposer.settings.PasswordManager
import com.garrorio.intellij.plugins.icomposer.utils.EncryptionUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.util.Base64

class PasswordRulesTest {
    @Test
    fun `passwords are kept encrypted and the DEV password follows the same-as-MC switch`() = IdeFixture(configure = false).use { ide ->
        val project = ide.project
        val settings = IComposerSettingsState.getInstance(project)
        PasswordManager.storeMcUserPassword(project, "developer", "mc-pässwort")
        PasswordManager.storeTestUserPassword(project, "tester", "dev-secret")
        val stored = settings.mcUserPasswordEncrypted
        assertFalse(stored.contains("pässwort"), stored)
        // Equal passwords must not yield the same stored text as a second encryption made now.
        assertNotEquals(stored, EncryptionUtils.encrypt("mc-pässwort"))
        assertEquals("mc-pässwort", PasswordManager.getMcUserPassword(project, "developer"))

        // While the switch is on, the DEV read returns the MC password even though a DEV password
        // is stored; turning it off brings the stored one back.
        settings.testSameAsMc = true
        assertEquals("mc-pässwort", PasswordManager.getTestUserPassword(project, "tester"))
        settings.testSameAsMc = false
        assertEquals("dev-secret", PasswordManager.getTestUserPassword(project, "tester"))

        // Adds one to the last byte of the decoded ciphertext. Decryption must then either throw,
        // which runCatching turns into null, or return some other text.
        val tampered = Base64.getDecoder().decode(settings.testUserPasswordEncrypted).apply { this[lastIndex] = (this[lastIndex] + 1).toByte() }
        assertNotEquals("dev-secret", runCatching { EncryptionUtils.decrypt(Base64.getEncoder().encodeToString(tampered)) }.getOrNull())
        // An empty password must be stored and read back as empty.
        PasswordManager.storeMcUserPassword(project, "developer", "")
        assertEquals("", PasswordManager.getMcUserPassword(project, "developer"))
    }
}
