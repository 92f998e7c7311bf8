package com.garrorio.intellij.plugins.icomposer.api.services

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.models.CommitRequest
import com.garrorio.intellij.plugins.icomposer.models.CommitResponse
import com.garrorio.intellij.plugins.icomposer.models.GetFileContentRequest
import com.garrorio.intellij.plugins.icomposer.models.IComposerGroupRequest
import com.garrorio.intellij.plugins.icomposer.models.IComposerGroupResponse
import com.garrorio.intellij.plugins.icomposer.models.SourceCodeItem
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService

/**
 * Client of the platform's multi-branch (git) API on the Test server: lists and reads the groovy
 * files of a repository branch, compiles files and commits them. Errors come back as
 * ApiClient.ApiException; a compile error is a 422 with {"message": ...}.
 */
class MultiBranchApiService(private val projectService: IComposerProjectService) {
    private val gson = Gson()

    companion object {
        private const val GIT_PATH = "/platform/dataio-gateway/git/v1/icomposer"
    }

    private fun client() = projectService.apiClient.createHttpClient(null, null, Environment.TEST)

    private fun parseGroups(response: String): List<IComposerGroupResponse> =
        gson.fromJson<List<IComposerGroupResponse>>(response, object : TypeToken<List<IComposerGroupResponse>>() {}.type) ?: emptyList()

    /**
     * Names of the files of one icmpGroup (groovy-restful or groovy-function) on the branch.
     */
    suspend fun getFileNameList(gitAddress: String, branchName: String, icmpGroup: String): List<String> {
        projectService.log("Multi-branch: listing $icmpGroup files of $gitAddress ($branchName)")
        val response = client().post("$GIT_PATH/fileNameList", mapOf("icmpGroup" to icmpGroup), GetFileContentRequest(gitAddress, branchName))
        return gson.fromJson(response, Array<String>::class.java)?.toList() ?: emptyList()
    }

    /**
     * Contents of the named files of one icmpGroup on the branch, with the level of their group.
     */
    suspend fun getFileContent(gitAddress: String, branchName: String, icmpGroup: String, fileNames: List<String>): List<IComposerGroupResponse> {
        projectService.log("Multi-branch: reading ${fileNames.size} $icmpGroup files of $gitAddress ($branchName)")
        val body = mapOf(
            "request" to GetFileContentRequest(gitAddress, branchName),
            "icomposerGroupList" to listOf(IComposerGroupRequest(icmpGroup, fileNames.map { SourceCodeItem(it) }))
        )
        return parseGroups(client().post("$GIT_PATH/fileContent", body))
    }

    /**
     * Compiles the files; the answer carries each file with its group code and Md5Value.
     */
    suspend fun compile(icmpGroup: String, sourceCodeList: List<SourceCodeItem>): List<IComposerGroupResponse> {
        projectService.log("Multi-branch: compiling ${sourceCodeList.size} $icmpGroup files")
        return parseGroups(client().post("$GIT_PATH/compile", listOf(IComposerGroupRequest(icmpGroup, sourceCodeList))))
    }

    /**
     * Commits the files to the branch with the given message.
     */
    suspend fun commit(gitPath: String, refName: String, commitMsg: String, icmpGroup: String, sourceCodeList: List<SourceCodeItem>): CommitResponse {
        projectService.log("Multi-branch: committing ${sourceCodeList.size} $icmpGroup files to $gitPath ($refName)")
        val body = mapOf(
            "request" to CommitRequest(gitPath, refName, commitMsg),
            "icomposerGroupList" to listOf(IComposerGroupRequest(icmpGroup, sourceCodeList))
        )
        return gson.fromJson(client().post("$GIT_PATH/commit", body), CommitResponse::class.java)
    }
}
