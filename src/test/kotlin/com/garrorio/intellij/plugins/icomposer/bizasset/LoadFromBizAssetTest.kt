/*
 * Tests Load From BizAsset end to end. The action must not run in DEV mode or without a branch
 * name. Once it runs, it must write the branch's groovy files and a hash file under .idea, and
 * also add a function that exists only on the Test server. That function is saved straight through
 * Test's HTTP API before the load.
 */
package com.garrorio.intellij.plugins.icomposer.bizasset

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class LoadFromBizAssetTest {
    private val biz = mapOf(
        "Code Source:" to CodeSource.BIZASSET, "Git Address:" to "https://git.example.com/demo/icomposer-assets.git",
        "Branch Name:" to "main"
    )

    /** Saves a function straight into the Test server stand-in, outside the branch. */
    private fun saveTestFunction(ide: IdeFixture, name: String, groupId: Int) {
        // A plain JDK HTTP client is used, so this save goes to the Test server without passing
        // through the plugin or the branch.
        val http = HttpClient.newHttpClient()
        fun post(path: String, body: String, token: String? = null) = http.send(
            HttpRequest.newBuilder(URI("${ide.testUrl}$path")).POST(HttpRequest.BodyPublishers.ofString(body))
                .apply { token?.let { header("Authorization", "Bearer $it") } }.build(),
            HttpResponse.BodyHandlers.ofString()
        ).body()
        // Logs in with the fixture's default DEV user, password and tenant, and takes the token
        // out of the JSON answer with a regex. The !! fails the test if no access_token is found.
        val token = Regex("\"access_token\":\"(\\w+)\"").find(
            post("/cas/get-token", """{"tenant_code":"DEMO","username":"developer","password":"demo123"}""")
        )!!.groupValues[1]
        post("/api/platform/rule/v1/flow/function/save",
            """{"Name":"$name","GroupId":$groupId,"ModuleId":1002,"Status":1,"Content":"def $name() { 1 }\n"}""", token)
    }

    @Test
    fun `Load From BizAsset writes the branch files and their hashes and complements other levels from Test`() =
        IdeFixture().use { ide ->
            assertFalse(ide.perform("IComposer.LoadFromBizAsset").get(), "shown in DEV mode")
            // Until this line the fixture ran with default DEV settings, and perform gave false
            // because the action did not run. Applying these settings switches to the branch
            // source.
            ide.applySettings(biz)
            // The state object is changed directly, without going through the settings page, so
            // that only the branch name changes between the two checks.
            val settings = ide.project.getService(IComposerProjectService::class.java).getSettingsState()
            settings.branchName = ""
            assertFalse(ide.perform("IComposer.LoadFromBizAsset").get(), "enabled without a branch")
            settings.branchName = "main"
            // Saved before the load, so the load finds this function on Test.
            saveTestFunction(ide, "claimRegionFee", 2003)
            assertTrue(ide.perform("IComposer.LoadFromBizAsset").get())
            ide.notification("All code reloaded successfully from multi-branch")
            val api = "src/bizasset/Platform/PolicyPlatform/api/getPolicy/getPolicy.groovy"
            val function = "src/bizasset/BusinessCore/PolicyCore/function/calcPremium/calcPremium.groovy"
            assertTrue(ide.file(api).readText().contains("policyNo"))
            // The hash file must list both loaded paths, relative to the project. The file's
            // contents are the assertion message, shown if the check fails.
            val hashes = ide.file(".idea/icomposer/bizasset/loadallcode_hashes.json").readText()
            assertTrue(hashes.contains(api) && hashes.contains(function), hashes)
            // This function is not in the branch and exists only because of saveTestFunction, so
            // its file shows that the load added it from Test.
            assertTrue(ide.file("src/bizasset/BusinessRegion/ClaimRegion/function/claimRegionFee/claimRegionFee.groovy").isFile)
        }
}
