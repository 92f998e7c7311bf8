/*
 * Builds paths to JSON metadata files under the project's ".metadata" folder, with one subfolder
 * per lowercased type. getMetadataFile goes through getMetadataDirectory, which creates that
 * folder on every call, then appends the sanitised name.
 */
package com.garrorio.intellij.plugins.icomposer.utils

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object MetadataPathUtils {
    private const val METADATA_ROOT_DIR = ".metadata"

    private fun getProjectBasePath(project: Project): String {
        // Projects without a base path fail here with IllegalStateException.
        return project.basePath ?: throw IllegalStateException("Project base path not found")
    }

    /**
     * Every branch returns type.lowercase(), so "API" becomes "api".
     */
    private fun normaliseType(type: String): String {
        return when (type.lowercase()) {
            "api" -> "api"
            "function" -> "function"
            else -> type.lowercase()
        }
    }

    /**
     * Replaces each slash or backslash with "_", so "a/b\c" becomes "a_b_c" and a name cannot add
     * subfolders.
     */
    private fun sanitiseName(name: String): String {
        return name.replace(Regex("[\\\\/]"), "_")
    }

    fun getMetadataDirectory(project: Project, type: String): Path {
        val normalisedType = normaliseType(type)
        val basePath = getProjectBasePath(project)
        val baseDir = Paths.get(basePath, METADATA_ROOT_DIR, normalisedType)
        // Creates any missing parent folders and does nothing if the folder already exists.
        Files.createDirectories(baseDir)
        return baseDir
    }

    fun getMetadataFile(project: Project, type: String, name: String): Path {
        val baseDir = getMetadataDirectory(project, type)
        val safeName = sanitiseName(name)
        val fileName = "$safeName.metadata.json"
        return baseDir.resolve(fileName)
    }
}
