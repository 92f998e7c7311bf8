package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsState
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Service class for managing file hash snapshots in GarroRio IComposer plugin.
 * 
 * This class provides functionality to:
 * - Generate hash snapshots by scanning code directory
 * - Save hash values to JSON file
 * - Read hash values from local JSON file for commit operations
 * 
 * The hash snapshot is stored in `.idea/icomposer/{dev|bizasset}/loadallcode_hashes.json` in the project directory.
 * 
 * Each hash entry is a JSON object with the fields:
 * - server-base-hash: Hash from server fetched during loadAllCode
 * - local-base-hash: Hash from last successful commit (baseline for detecting local modifications)
 * - local-current-hash: Current actual file hash (updated by file save events)
 * - created-at / updated-at: Optional timestamps
 */
class HashService(private val projectService: IComposerProjectService) {
    
    private val LOG = Logger.getInstance(HashService::class.java)
    private val gson = GsonBuilder().setPrettyPrinting().create()
    
    companion object {
        // Resolved against the project base path, not the working directory.
        private const val BASE_HASH_SNAPSHOT_DIR = ".idea/icomposer"
        private const val HASH_SNAPSHOT_FILE = "loadallcode_hashes.json"
        private val SUPPORTED_EXTENSIONS = setOf("groovy")
    }

    /**
     * Extended hash entry containing multiple hash representations:
     * - serverBaseHash: Hash from server during loadAllCode (baseline from remote)
     * - localBaseHash: Hash from last successful commit operation (local baseline)
     * - bulkPushBaseHash: Hash baseline used by bulk push compare logic
     * - portalPushBaseHash: Hash baseline used by portal push compare logic
     * - localCurrentHash: Current actual file hash (updated on file save)
     * - type: SourceFile type (api/function/model)
     */
    data class HashEntry(
        val serverBaseHash: String? = null,
        val localBaseHash: String? = null,
        val bulkPushBaseHash: String? = null,
        val portalPushBaseHash: String? = null,
        val localCurrentHash: String? = null,
        val type: String? = null,
        val recordUsage: Int? = null,
        val excludeFromCommit: Boolean? = null,
        val createdAt: String? = null,
        val updatedAt: String? = null
    )
    
    /**
     * Recursively scans a directory for files and calculates their hashes.
     * 
     * @param dir The directory to scan
     * @param projectRoot The project root path for calculating relative paths
     * @param hashMap The map to store relative file paths and their hashes
     */
    private suspend fun scanDirectoryForFiles(dir: File, projectRoot: Path, hashMap: MutableMap<String, String>) {
        /**
         * listFiles returns null for a non-directory or on an I/O error, and that subtree is
         * skipped.
         */
        val files = dir.listFiles() ?: return
        
        for (file in files) {
            if (file.isDirectory) {
                scanDirectoryForFiles(file, projectRoot, hashMap)
            } else if (file.isFile) {
                if (isRelevantFile(file)) {
                    try {
                        // Calculate relative path from project root and normalize separators
                        val relativePath = projectRoot.relativize(file.toPath()).toString().replace(File.separatorChar, '/')
                        val hash = HashUtils.calculateMD5(file)
                        hashMap[relativePath] = hash
                        LOG.debug("Added file to hash snapshot: $relativePath -> $hash")
                    } catch (e: Exception) {
                        LOG.warn("Failed to calculate hash for file: ${file.absolutePath}", e)
                    }
                }
            }
        }
    }
    

    /**
     * Checks if the file is relevant for hash generation based on extension.
     * Currently supports: .groovy
     * 
     * @param file The file to check
     * @return true if the file is relevant, false otherwise
     */
    private fun isRelevantFile(file: File): Boolean {
        // The extension is lowercased, so "Rule.GROOVY" also matches.
        val extension = file.extension.lowercase()
        return SUPPORTED_EXTENSIONS.contains(extension)
    }
    
    /**
     * Parses the JSON content into a map of relative paths to extended HashEntry objects.
     * Entries whose value is not a JSON object are skipped.
     * 
     * @param jsonContent The JSON content to parse
     * @param forUpdate Throw on unparsable JSON instead of returning an empty map
     * @return Map of relative file paths to HashEntry objects
     */
    private fun parseHashSnapshotFromJson(jsonContent: String, forUpdate: Boolean = false): Map<String, HashEntry> {
        return try {
            val jsonElement = JsonParser.parseString(jsonContent)
            if (jsonElement.isJsonObject) {
                val jsonObject = jsonElement.asJsonObject
                val hashMap = mutableMapOf<String, HashEntry>()
                
                jsonObject.entrySet().forEach { entry ->
                    val relativePath = entry.key
                    val valueElement = entry.value
                    
                    // Non-object values are skipped. A JSON null field fails isJsonPrimitive and
                    // reads as null rather than throwing.
                    if (valueElement.isJsonObject) {
                        // JsonObject with server-base-hash, local-base-hash, etc.
                        val obj = valueElement.asJsonObject
                        val serverBaseHash = obj.get("server-base-hash")?.takeIf { it.isJsonPrimitive }?.asString
                        val localBaseHash = obj.get("local-base-hash")?.takeIf { it.isJsonPrimitive }?.asString
                        val bulkPushBaseHash = obj.get("bulk-push-base-hash")?.takeIf { it.isJsonPrimitive }?.asString
                        val portalPushBaseHash = obj.get("portal-push-base-hash")?.takeIf { it.isJsonPrimitive }?.asString
                        val localCurrentHash = obj.get("local-current-hash")?.takeIf { it.isJsonPrimitive }?.asString
                        val type = obj.get("type")?.takeIf { it.isJsonPrimitive }?.asString
                        // The key is "RecordUsage", unlike the other hyphenated keys, and must
                        // match the key written in saveFullHashSnapshotForCodeSource. A
                        // non-numeric string here reads as null, so only this value is lost, not
                        // the rest of the snapshot.
                        val recordUsage = obj.get("RecordUsage")?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }
                        val excludeFromCommit = obj.get("exclude-from-commit")?.takeIf { it.isJsonPrimitive }?.asBoolean
                        val createdAt = obj.get("created-at")?.takeIf { it.isJsonPrimitive }?.asString
                        val updatedAt = obj.get("updated-at")?.takeIf { it.isJsonPrimitive }?.asString
                        
                        hashMap[relativePath] = HashEntry(
                            serverBaseHash = serverBaseHash,
                            localBaseHash = localBaseHash,
                            bulkPushBaseHash = bulkPushBaseHash,
                            portalPushBaseHash = portalPushBaseHash,
                            localCurrentHash = localCurrentHash,
                            type = type,
                            recordUsage = recordUsage,
                            excludeFromCommit = excludeFromCommit,
                            createdAt = createdAt,
                            updatedAt = updatedAt
                        )
                    }
                }
                
                hashMap
            } else {
                // A top-level value that is not an object, such as an array, gives an empty
                // snapshot.
                mapOf()
            }
        } catch (e: Exception) {
            LOG.warn("Failed to parse hash snapshot: ${e.message}")
            // An update must not write back an empty map over a snapshot it could not read.
            if (forUpdate) throw e
            mapOf()
        }
    }
    
    /**
     * Loads the full hash snapshot as extended HashEntry objects.
     * 
     * @return Map of relative file paths to full HashEntry objects
     */
    fun loadFullHashSnapshot(): Map<String, HashEntry> {
        // Uses the code source from the project settings, not the file's path.
        return loadFullHashSnapshotForCodeSource(getCurrentCodeSource())
    }

    /**
     * With [forUpdate], a snapshot that cannot be read or parsed throws instead of reading as empty,
     * so a read-modify-write does not erase it.
     */
    fun loadFullHashSnapshotForCodeSource(codeSource: CodeSource, forUpdate: Boolean = false): Map<String, HashEntry> {
        return try {
            val hashFile = getHashSnapshotFile(codeSource)
            if (hashFile.exists()) {
                val jsonContent = hashFile.readText()
                parseHashSnapshotFromJson(jsonContent, forUpdate)
            } else {
                LOG.info("Hash snapshot file does not exist: ${hashFile.absolutePath}")
                mapOf()
            }
        } catch (e: Exception) {
            // Parse errors are absorbed inside parseHashSnapshotFromJson and return an empty map
            // without this notification, unless forUpdate is set. Otherwise only read failures, or
            // the missing base path thrown by getHashSnapshotFile, reach this point.
            LOG.warn("Hash snapshot file corrupted or unreadable, will regenerate: ${e.message}")
            projectService.showNotification("Hash snapshot file corrupted, will regenerate on next load operation")
            if (forUpdate) throw e
            mapOf()
        }
    }

    /**
     * The snapshot is chosen by the path's src/dev/ or src/bizasset/ prefix, falling back to the
     * configured source.
     */
    fun loadFullHashSnapshotForRelativePath(relativePath: String): Map<String, HashEntry> {
        return loadFullHashSnapshotForCodeSource(resolveCodeSourceForRelativePath(relativePath))
    }
    
    /**
     * Loads the hash snapshot for compatibility with existing code.
     * Returns simple path-to-string-hash mapping using local-base-hash (or local-current-hash / server-base-hash as fallback).
     * 
     * @return Map of relative file paths to MD5 hash strings
     */
    fun loadHashSnapshot(): Map<String, String> {
        val fullSnapshot = loadFullHashSnapshot()
        return fullSnapshot.mapNotNull { (path, entry) ->
            val baseHash = entry.localBaseHash ?: entry.localCurrentHash ?: entry.serverBaseHash
            // The fallback order is local-base, then local-current, then server-base. For example,
            // {local-current-hash: "a1", server-base-hash: "b2"} yields "a1". Entries with no
            // non-empty hash are omitted.
            if (!baseHash.isNullOrEmpty()) path to baseHash else null
        }.toMap()
    }

    /**
     * Saves a simple hash snapshot mapping.
     * Internally converts to HashEntry format with inferred type and timestamps.
     * 
     * @param hashMap Map of relative file paths to MD5 hash strings
     */
    fun saveHashSnapshot(hashMap: Map<String, String>) {
        val timestamp = java.time.Instant.now().toString()
        // serverBaseHash is left null, but saving falls back to localBaseHash. The file therefore
        // shows the same hash in all five hash fields.
        val entries = hashMap.mapValues { (path, hash) ->
            HashEntry(
                serverBaseHash = null,
                localBaseHash = hash,
                bulkPushBaseHash = hash,
                portalPushBaseHash = hash,
                localCurrentHash = hash,
                type = inferType(path),
                recordUsage = null,
                excludeFromCommit = null,
                createdAt = timestamp,
                updatedAt = timestamp
            )
        }
        // The whole file is replaced, so paths not in hashMap are dropped from the snapshot.
        saveFullHashSnapshot(entries)
    }
    
    /**
     * Saves a full hash snapshot as structured JSON object.
     * 
     * @param entries Map of relative file paths to full HashEntry objects
     */
    fun saveFullHashSnapshot(entries: Map<String, HashEntry>) {
        // Writes to the configured source's file, whatever paths the entries hold.
        saveFullHashSnapshotForCodeSource(getCurrentCodeSource(), entries)
    }

    fun saveFullHashSnapshotForCodeSource(codeSource: CodeSource, entries: Map<String, HashEntry>) {
        try {
            val hashFile = getHashSnapshotFile(codeSource)
            
            // Ensure directory exists
            val parentDir = hashFile.parentFile
            // The result of mkdirs is not checked. If the folder cannot be created, writeText
            // throws and the catch below reports it.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs()
            }
            
            // Convert entries to JSON with guaranteed field ordering using JsonObject
            val jsonMap = JsonObject()
            // addProperty order fixes the field order in the written JSON. Null fields are
            // omitted, so an entry with all fields null is written as {}.
            entries.forEach { (path, entry) ->
                val obj = JsonObject()
                // server-base-hash falls back to local-base-hash when missing
                (entry.serverBaseHash ?: entry.localBaseHash)?.let { obj.addProperty("server-base-hash", it) }
                entry.localBaseHash?.let { obj.addProperty("local-base-hash", it) }
                entry.bulkPushBaseHash?.let { obj.addProperty("bulk-push-base-hash", it) }
                entry.portalPushBaseHash?.let { obj.addProperty("portal-push-base-hash", it) }
                entry.localCurrentHash?.let { obj.addProperty("local-current-hash", it) }
                entry.type?.let { obj.addProperty("type", it) }
                entry.recordUsage?.let { obj.addProperty("RecordUsage", it) }
                entry.excludeFromCommit?.let { obj.addProperty("exclude-from-commit", it) }
                entry.createdAt?.let { obj.addProperty("created-at", it) }
                entry.updatedAt?.let { obj.addProperty("updated-at", it) }
                jsonMap.add(path, obj)
            }
            
            val jsonContent = gson.toJson(jsonMap)
            hashFile.writeText(jsonContent)
            
            LOG.info("Hash snapshot (full) saved successfully with ${entries.size} entries")
            
        } catch (e: Exception) {
            LOG.error("Failed to save full hash snapshot", e)
            projectService.showErrorNotification("Failed to save full hash snapshot: ${e.message}", e)
        }
    }
    
    /**
     * Updates the local-current-hash for a specific file in the hash snapshot.
     * This is called when a file is saved by the user.
     * Uses read-modify-write pattern for intra-process consistency.
     * ONLY reads/writes to code source directory, NEVER workspace root.
     * ALWAYS preserves existing fields (server-base-hash, local-base-hash, type, etc.).
     * 
     * @param file The file that was modified
     */
    fun updateFileHash(file: File) {
        try {
            // Without a project base path, the update is skipped silently.
            val projectBasePath = projectService.project.basePath ?: return
            val projectRoot = Paths.get(projectBasePath)
            
            // Calculate relative path from project root
            val relativePath = projectRoot.relativize(file.toPath()).toString().replace(File.separatorChar, '/')
            // Paths that are not under src/dev/ or src/bizasset/ go to the snapshot of the
            // configured code source. A file outside the project yields a "../" path. If the two
            // paths have different roots, relativize throws, and the catch below logs it.
            val codeSource = resolveCodeSourceForRelativePath(relativePath)
            
            // Read-modify-write: load current snapshot, modify only local-current-hash
            val currentSnapshot = loadFullHashSnapshotForCodeSource(codeSource, forUpdate = true).toMutableMap()
            
            // Update the hash entry for this file instead of deleting and recreating
            if (file.exists() && isRelevantFile(file)) {
                val newHash = HashUtils.calculateMD5(file)
                val existingEntry = currentSnapshot[relativePath]
                
                // A file first seen here gets only its current hash, with every baseline null, so
                // all three targets report it as new, as mergeWorkspaceCurrentHashes does.
                val updatedEntry = if (existingEntry == null) {
                    val inferredType = inferType(relativePath)
                    val timestamp = java.time.Instant.now().toString()
                    HashEntry(
                        serverBaseHash = null,
                        localBaseHash = null,
                        bulkPushBaseHash = null,
                        portalPushBaseHash = null,
                        localCurrentHash = newHash,
                        type = inferredType,
                        recordUsage = null,
                        excludeFromCommit = null,
                        createdAt = timestamp,
                        updatedAt = timestamp
                    )
                } else {
                    // Preserve all existing fields, ONLY update local-current-hash
                    existingEntry.copy(
                        localCurrentHash = newHash,
                        updatedAt = java.time.Instant.now().toString()
                    )
                }
                
                currentSnapshot[relativePath] = updatedEntry
                LOG.debug("Updated local-current-hash for file: $relativePath -> $newHash")
            } else {
                // File was deleted, remove the entry
                currentSnapshot.remove(relativePath)
                LOG.debug("Removed hash entry for deleted file: $relativePath")
            }
            
            saveFullHashSnapshotForCodeSource(codeSource, currentSnapshot)
        } catch (e: Exception) {
            LOG.error("Failed to update file hash for: ${file.absolutePath}", e)
        }
    }
    
    /**
     * Updates hash entry fields after a commit operation.
     * 
     * - server-base-hash is set to serverBaseHash
     * - local-base-hash and local-current-hash are set to localBaseHash
     * - bulk-push-base-hash and portal-push-base-hash are set to localBaseHash, keeping existing values when it is null
     * - type, RecordUsage and exclude-from-commit use the given values, falling back to existing ones
     *   (type is inferred from the path as last resort)
     * 
     * @param file The file that was committed
     * @param serverBaseHash The new server-base hash from commit response
     * @param localBaseHash The hash that was used as the baseline for commit (local-base-hash)
     * @param type The file type (api/function/model)
     * @param excludeFromCommit Optional exclusion flag to persist
     * @param recordUsage Optional record usage count to persist
     */
    fun updateBaseHashes(
        file: File,
        serverBaseHash: String?,
        localBaseHash: String?,
        type: String?,
        excludeFromCommit: Boolean? = null,
        recordUsage: Int? = null,
    ) {
        try {
            val projectBasePath = projectService.project.basePath ?: return
            val projectRoot = Paths.get(projectBasePath)
            
            val relativePath = projectRoot.relativize(file.toPath()).toString().replace(File.separatorChar, '/')
            val codeSource = resolveCodeSourceForRelativePath(relativePath)
            
            // Load current snapshot
            val currentSnapshot = loadFullHashSnapshotForCodeSource(codeSource).toMutableMap()
            
            val existingEntry = currentSnapshot[relativePath]
            
            val timestamp = java.time.Instant.now().toString()
            // - server-base-hash: set to serverBaseHash
            // - local-base-hash / local-current-hash: set to localBaseHash
            // - bulk/portal push base hashes: localBaseHash, or existing if null
            // - type: provided, existing, or inferred from path
            // - exclude-from-commit: update if provided (use existing if null)
            // - RecordUsage: update if provided (use existing if null)
            val updatedEntry = HashEntry(
                serverBaseHash = serverBaseHash,
                localBaseHash = localBaseHash,
                bulkPushBaseHash = localBaseHash ?: existingEntry?.bulkPushBaseHash,
                portalPushBaseHash = localBaseHash ?: existingEntry?.portalPushBaseHash,
                localCurrentHash = localBaseHash,
                type = type ?: existingEntry?.type ?: inferType(relativePath),
                recordUsage = recordUsage ?: existingEntry?.recordUsage,
                excludeFromCommit = excludeFromCommit ?: existingEntry?.excludeFromCommit,
                createdAt = existingEntry?.createdAt ?: timestamp,
                updatedAt = timestamp
            )
            
            currentSnapshot[relativePath] = updatedEntry
            
            // Save updated snapshot
            saveFullHashSnapshotForCodeSource(codeSource, currentSnapshot)
            // Only the first 8 characters of each hash are logged.
            LOG.info("Updated base hashes for: $relativePath (server=${serverBaseHash?.take(8)}..., local=${localBaseHash?.take(8)}..., type=${updatedEntry.type})")
            
        } catch (e: Exception) {
            LOG.error("Failed to update base hashes for: ${file.absolutePath}", e)
        }
    }

    fun updateBaseHashesFromDisk(
        file: File,
        serverBaseHash: String?,
        type: String?,
        excludeFromCommit: Boolean? = null,
        recordUsage: Int? = null,
    ): String? {
        return try {
            // If hashing fails, this returns null and writes nothing. updateBaseHashes catches its
            // own errors, so a non-null return does not prove the snapshot was saved.
            val localBaseHash = HashUtils.calculateMD5(file)
            updateBaseHashes(
                file = file,
                serverBaseHash = serverBaseHash,
                localBaseHash = localBaseHash,
                type = type,
                excludeFromCommit = excludeFromCommit,
                recordUsage = recordUsage
            )
            localBaseHash
        } catch (e: Exception) {
            LOG.error("Failed to update base hashes from disk for: ${file.absolutePath}", e)
            null
        }
    }

    fun updateCommitBaseline(file: File, newHash: String? = null) {
        try {
            val projectBasePath = projectService.project.basePath ?: return
            val projectRoot = Paths.get(projectBasePath)

            val relativePath = projectRoot.relativize(file.toPath()).toString().replace(File.separatorChar, '/')
            val codeSource = resolveCodeSourceForRelativePath(relativePath)
            val currentSnapshot = loadFullHashSnapshotForCodeSource(codeSource, forUpdate = true).toMutableMap()
            val existingEntry = currentSnapshot[relativePath]

            val timestamp = java.time.Instant.now().toString()
            // The file on disk is hashed only when newHash is null. A hashing failure is caught
            // below, and nothing is written.
            val hashToSet = newHash ?: HashUtils.calculateMD5(file)

            // server, local and current move together to one hash. The bulk and portal push
            // baselines keep their old values, so a file that differs from its last push still
            // shows as modified for those targets after a commit.
            val updatedEntry = HashEntry(
                serverBaseHash = hashToSet,
                localBaseHash = hashToSet,
                bulkPushBaseHash = existingEntry?.bulkPushBaseHash,
                portalPushBaseHash = existingEntry?.portalPushBaseHash,
                localCurrentHash = hashToSet,
                type = existingEntry?.type ?: inferType(relativePath),
                recordUsage = existingEntry?.recordUsage,
                excludeFromCommit = existingEntry?.excludeFromCommit,
                createdAt = existingEntry?.createdAt ?: timestamp,
                updatedAt = timestamp
            )

            currentSnapshot[relativePath] = updatedEntry
            saveFullHashSnapshotForCodeSource(codeSource, currentSnapshot)
            LOG.debug("Updated commit baseline for $relativePath -> ${hashToSet.take(8)}... (server/local/current)")
        } catch (e: Exception) {
            LOG.error("Failed to update commit baseline for: ${file.absolutePath}", e)
        }
    }

    fun updateBulkPushBaseline(file: File, newHash: String? = null) {
        try {
            val projectBasePath = projectService.project.basePath ?: return
            val projectRoot = Paths.get(projectBasePath)

            val relativePath = projectRoot.relativize(file.toPath()).toString().replace(File.separatorChar, '/')
            val codeSource = resolveCodeSourceForRelativePath(relativePath)
            val currentSnapshot = loadFullHashSnapshotForCodeSource(codeSource, forUpdate = true).toMutableMap()
            val existingEntry = currentSnapshot[relativePath]

            val timestamp = java.time.Instant.now().toString()
            val hashToSet = newHash ?: HashUtils.calculateMD5(file)

            // localBaseHash is null, so commit detection reports this file as new.
            // portalPushBaseHash is also null, so portal detection reports it as new too.
            val updatedEntry = if (existingEntry == null) {
                HashEntry(
                    serverBaseHash = null,
                    localBaseHash = null,
                    bulkPushBaseHash = hashToSet,
                    portalPushBaseHash = null,
                    localCurrentHash = hashToSet,
                    type = inferType(relativePath),
                    recordUsage = null,
                    excludeFromCommit = null,
                    createdAt = timestamp,
                    updatedAt = timestamp
                )
            } else {
                // Unlike the portal baseline update, this also sets localCurrentHash. A
                // caller-supplied newHash stays as the current hash until the next save or refresh
                // recomputes it.
                existingEntry.copy(
                    bulkPushBaseHash = hashToSet,
                    localCurrentHash = hashToSet,
                    updatedAt = timestamp
                )
            }

            currentSnapshot[relativePath] = updatedEntry
            saveFullHashSnapshotForCodeSource(codeSource, currentSnapshot)
            LOG.debug("Updated bulk push baseline for $relativePath -> ${hashToSet.take(8)}...")
        } catch (e: Exception) {
            LOG.error("Failed to update bulk push baseline for: ${file.absolutePath}", e)
        }
    }

    fun updatePortalPushBaseline(file: File, newHash: String? = null) {
        try {
            val projectBasePath = projectService.project.basePath ?: return
            val projectRoot = Paths.get(projectBasePath)

            val relativePath = projectRoot.relativize(file.toPath()).toString().replace(File.separatorChar, '/')
            val codeSource = resolveCodeSourceForRelativePath(relativePath)
            val currentSnapshot = loadFullHashSnapshotForCodeSource(codeSource, forUpdate = true).toMutableMap()
            val existingEntry = currentSnapshot[relativePath]

            val timestamp = java.time.Instant.now().toString()
            val hashToSet = newHash ?: HashUtils.calculateMD5(file)

            // A new portal entry also sets the bulk push baseline. The existing-entry branch below
            // changes only the portal baseline and the timestamp, and leaves localCurrentHash
            // alone.
            val updatedEntry = if (existingEntry == null) {
                HashEntry(
                    serverBaseHash = null,
                    localBaseHash = null,
                    bulkPushBaseHash = hashToSet,
                    portalPushBaseHash = hashToSet,
                    localCurrentHash = hashToSet,
                    type = inferType(relativePath),
                    recordUsage = null,
                    excludeFromCommit = null,
                    createdAt = timestamp,
                    updatedAt = timestamp
                )
            } else {
                existingEntry.copy(
                    portalPushBaseHash = hashToSet,
                    updatedAt = timestamp
                )
            }

            currentSnapshot[relativePath] = updatedEntry
            saveFullHashSnapshotForCodeSource(codeSource, currentSnapshot)
            LOG.debug("Updated portal push baseline for $relativePath -> ${hashToSet.take(8)}...")
        } catch (e: Exception) {
            LOG.error("Failed to update portal push baseline for: ${file.absolutePath}", e)
        }
    }

    fun refreshBaselineIfLocalMatchesRemote(
        file: File,
        remoteContent: String,
        serverBaseHash: String?,
        type: String?,
        excludeFromCommit: Boolean? = null,
        recordUsage: Int? = null,
    ): Boolean {
        return try {
            if (!file.exists() || !file.isFile || !isRelevantFile(file)) {
                return false
            }

            val localHash = HashUtils.calculateMD5(file)
            val remoteHash = HashUtils.calculateMD5(remoteContent)
            if (!HashUtils.compareHashes(localHash, remoteHash)) {
                return false
            }

            // remoteHash equals localHash at this point, so both baselines and the current hash
            // all become the hash of the file on disk.
            updateBaseHashes(
                file = file,
                serverBaseHash = serverBaseHash,
                localBaseHash = remoteHash,
                type = type,
                excludeFromCommit = excludeFromCommit,
                recordUsage = recordUsage
            )

            LOG.info("Refreshed baseline because local content already matches remote: ${file.absolutePath}")
            true
        } catch (e: Exception) {
            LOG.warn("Failed to compare local content with remote for ${file.absolutePath}", e)
            false
        }
    }
    
    /**
     * Updates hash snapshot from file content (for Document API).
     * This method updates local-current-hash and type.
     * Uses read-modify-write pattern for intra-process consistency.
     * ONLY reads/writes to code source directory, NEVER workspace root.
     * ALWAYS preserves other fields (server-base-hash, local-base-hash, etc.).
     * 
     * @param file The file to update hash for
     * @param content The file content to calculate hash from
     */
    fun updateFileHashFromContent(file: File, content: String, explicitType: String? = null) {
        try {
            val projectBasePath = projectService.project.basePath ?: return
            val projectRoot = Paths.get(projectBasePath)
            
            val relativePath = projectRoot.relativize(file.toPath()).toString().replace(File.separatorChar, '/')
            val codeSource = resolveCodeSourceForRelativePath(relativePath)
            
            // Check if this is a relevant file
            if (!isRelevantFile(file)) {
                return
            }
            
            // The hash comes from the supplied content, not from disk, so unsaved editor text is
            // what gets recorded.
            val newHash = HashUtils.calculateMD5(content)
            
            // Read-modify-write: load current snapshot, modify only local-current-hash and type
            val currentSnapshot = loadFullHashSnapshotForCodeSource(codeSource, forUpdate = true).toMutableMap()
            val existingEntry = currentSnapshot[relativePath]
            
            val timestamp = java.time.Instant.now().toString()
            val updatedEntry = if (existingEntry == null) {
                // New file entry - determine type from explicit type or path
                val inferredType = explicitType ?: inferType(relativePath)
                // As in updateFileHash, a new entry starts with every baseline null, so it is
                // reported as new. An explicit type wins over the existing type, and the existing
                // type wins over the path-inferred one.
                HashEntry(
                    serverBaseHash = null,
                    localBaseHash = null,
                    bulkPushBaseHash = null,
                    portalPushBaseHash = null,
                    localCurrentHash = newHash,
                    type = inferredType,
                    recordUsage = null,
                    excludeFromCommit = null,
                    createdAt = timestamp,
                    updatedAt = timestamp
                )
            } else {
                // Preserve existing fields, update local-current-hash and type
                existingEntry.copy(
                    localCurrentHash = newHash,
                    type = explicitType ?: existingEntry.type ?: inferType(relativePath),
                    updatedAt = timestamp
                )
            }
            
            currentSnapshot[relativePath] = updatedEntry
            
            saveFullHashSnapshotForCodeSource(codeSource, currentSnapshot)
            
            LOG.debug("Updated local-current-hash (from content) for file: $relativePath -> $newHash")
        } catch (e: Exception) {
            LOG.error("Failed to update file hash from content for: ${file.absolutePath}", e)
        }
    }

    fun refreshWorkspaceLocalCurrentHashes(
        codeSource: CodeSource,
        unsavedDocumentContents: Map<String, String> = emptyMap()
    ): Map<String, HashEntry> {
        return try {
            val snapshot = loadFullHashSnapshotForCodeSource(codeSource, forUpdate = true)
            val discoveredFiles = collectBulkPushCurrentFiles(codeSource, unsavedDocumentContents)
            val refreshed = mergeWorkspaceCurrentHashes(snapshot, discoveredFiles)

            saveFullHashSnapshotForCodeSource(codeSource, refreshed)
            LOG.info("Refreshed workspace current hashes for $codeSource: ${discoveredFiles.size} local files merged into ${refreshed.size} snapshot entries")
            refreshed
        } catch (e: Exception) {
            LOG.error("Failed to refresh workspace current hashes for $codeSource", e)
            // The reload handles its own errors, so at worst this returns an empty map.
            loadFullHashSnapshotForCodeSource(codeSource)
        }
    }

    fun refreshBulkPushLocalCurrentHashes(
        codeSource: CodeSource,
        unsavedDocumentContents: Map<String, String> = emptyMap()
    ): Map<String, HashEntry> {
        return refreshWorkspaceLocalCurrentHashes(codeSource, unsavedDocumentContents)
    }

    fun prepareCommitSnapshotView(
        unsavedDocumentContents: Map<String, String> = emptyMap()
    ): CommitSnapshotView {
        return try {
            val discoveredFilesBySource = collectCommitCurrentFilesByCodeSource(unsavedDocumentContents)
            // Every code source's snapshot is merged and written back, even one with no discovered
            // files. A missing snapshot file is created holding an empty object, so preparing this
            // view always writes to disk.
            val refreshedSnapshots = CodeSource.values().associateWith { codeSource ->
                val snapshot = loadFullHashSnapshotForCodeSource(codeSource, forUpdate = true)
                val discovered = discoveredFilesBySource[codeSource].orEmpty()
                val refreshed = mergeWorkspaceCurrentHashes(snapshot, discovered)
                saveFullHashSnapshotForCodeSource(codeSource, refreshed)
                refreshed
            }

            val routedEntries = buildCommitSnapshotEntries(refreshedSnapshots)
            val workspaceFileCounts = CodeSource.values().associateWith { codeSource ->
                discoveredFilesBySource[codeSource].orEmpty().size
            }
            val snapshotEntryCounts = CodeSource.values().associateWith { codeSource ->
                refreshedSnapshots[codeSource].orEmpty().size
            }

            LOG.info(
                "Prepared commit snapshot view. Workspace files: ${formatCodeSourceCounts(workspaceFileCounts)}; snapshot entries: ${formatCodeSourceCounts(snapshotEntryCounts)}; routed entries: ${routedEntries.size}"
            )

            CommitSnapshotView(
                entries = routedEntries,
                workspaceFileCounts = workspaceFileCounts,
                snapshotEntryCounts = snapshotEntryCounts
            )
        } catch (e: Exception) {
            // A failure gives an empty view with zero counts for every code source.
            LOG.error("Failed to prepare commit snapshot view", e)
            CommitSnapshotView(
                entries = emptyMap(),
                workspaceFileCounts = CodeSource.values().associateWith { 0 },
                snapshotEntryCounts = CodeSource.values().associateWith { 0 }
            )
        }
    }

    fun detectCommitHashEntriesDetailed(
        unsavedDocumentContents: Map<String, String> = emptyMap()
    ): CommitDetectionResult {
        // Building the view first refreshes and saves every source's snapshot, then compares
        // current hashes against local-base-hash.
        val snapshotView = prepareCommitSnapshotView(unsavedDocumentContents)
        val filteredResult = filterHashEntriesDetailed(snapshotView.entries, BaselineTarget.COMMIT)
        LOG.info("Commit detection finished. Modified: ${filteredResult.modifiedFiles.size}, New: ${filteredResult.newFiles.size}, Total: ${filteredResult.totalFilteredCount}")
        return CommitDetectionResult(
            filteredHashResult = filteredResult,
            snapshotView = snapshotView
        )
    }

    internal fun mergeWorkspaceCurrentHashes(
        snapshot: Map<String, HashEntry>,
        discoveredFiles: Map<String, BulkPushCurrentFile>,
        timestamp: String = java.time.Instant.now().toString()
    ): Map<String, HashEntry> {
        // Snapshot entries for files that were not discovered keep their old localCurrentHash.
        // Nothing is removed here, so deleted files stay in the result.
        val merged = snapshot.toMutableMap()

        discoveredFiles.forEach { (relativePath, currentFile) ->
            val existingEntry = merged[relativePath]
            val updatedEntry = if (existingEntry == null) {
                // Only localCurrentHash is set and every baseline stays null, so
                // filterHashEntriesDetailed reports a file first discovered here as new for
                // COMMIT, BULK_PUSH and PORTAL_PUSH.
                HashEntry(
                    serverBaseHash = null,
                    localBaseHash = null,
                    bulkPushBaseHash = null,
                    portalPushBaseHash = null,
                    localCurrentHash = currentFile.currentHash,
                    type = currentFile.type,
                    recordUsage = null,
                    excludeFromCommit = null,
                    createdAt = timestamp,
                    updatedAt = timestamp
                )
            } else {
                // An existing type is kept even when the path now infers a different one. Only a
                // null type takes the discovered value.
                existingEntry.copy(
                    localCurrentHash = currentFile.currentHash,
                    type = existingEntry.type ?: currentFile.type,
                    updatedAt = timestamp
                )
            }
            merged[relativePath] = updatedEntry
        }

        return merged
    }

    internal fun mergeBulkPushCurrentHashes(
        snapshot: Map<String, HashEntry>,
        discoveredFiles: Map<String, BulkPushCurrentFile>,
        timestamp: String = java.time.Instant.now().toString()
    ): Map<String, HashEntry> {
        return mergeWorkspaceCurrentHashes(snapshot, discoveredFiles, timestamp)
    }

    private fun collectCommitCurrentFilesByCodeSource(
        unsavedDocumentContents: Map<String, String>
    ): Map<CodeSource, Map<String, BulkPushCurrentFile>> {
        val projectBasePath = projectService.project.basePath ?: return CodeSource.values().associateWith { emptyMap() }
        val projectRoot = Paths.get(projectBasePath)
        val sourceRoot = File(projectBasePath, "src")

        if (!sourceRoot.exists()) {
            return CodeSource.values().associateWith { emptyMap() }
        }

        val currentFilesBySource = mutableMapOf<CodeSource, MutableMap<String, BulkPushCurrentFile>>()
        CodeSource.values().forEach { codeSource ->
            currentFilesBySource[codeSource] = mutableMapOf()
        }

        sourceRoot.walkTopDown().forEach { file ->
            if (!file.isFile || !isRelevantFile(file)) {
                return@forEach
            }

            val relativePath = projectRoot.relativize(file.toPath()).toString().replace(File.separatorChar, '/')
            if (!isCommitRelevantRelativePath(relativePath)) {
                return@forEach
            }

            // Unsaved contents must be keyed by the same forward-slash, project-relative path. Any
            // other key misses, and the file on disk is hashed instead.
            val currentHash = unsavedDocumentContents[relativePath]?.let { HashUtils.calculateMD5(it) }
                ?: HashUtils.calculateMD5(file)
            val codeSource = resolveCodeSourceForRelativePath(relativePath)
            // The `!!` cannot fail: every CodeSource was seeded with an empty map above, and
            // resolveCodeSourceForRelativePath always returns one of them.
            currentFilesBySource[codeSource]!![relativePath] = BulkPushCurrentFile(
                currentHash = currentHash,
                type = inferType(relativePath)
            )
        }

        return CodeSource.values().associateWith { codeSource ->
            currentFilesBySource[codeSource].orEmpty().toMap()
        }
    }

    private fun isCommitRelevantRelativePath(relativePath: String): Boolean {
        val normalizedPath = relativePath.replace('\\', '/').lowercase()
        // The match ignores case. Only files under an api or function folder inside src/ count, so
        // model files are excluded even though inferType recognises them.
        if (!normalizedPath.startsWith("src/") || !normalizedPath.endsWith(".groovy")) {
            return false
        }
        return normalizedPath.contains("/api/") || normalizedPath.contains("/function/")
    }

    private fun buildCommitSnapshotEntries(
        snapshotsBySource: Map<CodeSource, Map<String, HashEntry>>
    ): Map<String, HashEntry> {
        val routedEntries = linkedMapOf<String, HashEntry>()
        CodeSource.values().forEach { codeSource ->
            val snapshot = snapshotsBySource[codeSource].orEmpty()
            // An entry is kept only when its path routes back to the snapshot it was read from, so
            // each path comes from exactly one source and no source overwrites another. Paths
            // outside src/dev/ and src/bizasset/ route to the configured source and survive only
            // from that source's snapshot. Sorting fixes the path order within each source.
            snapshot.toSortedMap().forEach { (relativePath, hashEntry) ->
                if (resolveCodeSourceForRelativePath(relativePath) == codeSource) {
                    routedEntries[relativePath] = hashEntry
                }
            }
        }
        return routedEntries
    }

    private fun formatCodeSourceCounts(counts: Map<CodeSource, Int>): String {
        return CodeSource.values().joinToString(", ") { codeSource ->
            "${codeSource.name}=${counts[codeSource] ?: 0}"
        }
    }
    
    /**
     * Infers the file type based on the path segments.
     * 
     * @param path Relative file path
     * @return The inferred type (api/function/model) or null
     */
    private fun inferType(path: String): String? {
        val lowerPath = path.lowercase()
        return when {
            // The first match wins, so "src/dev/function/api/x.groovy" gives "api". Each segment
            // needs a leading separator, so a path starting with "api/" gives null. The backslash
            // forms cover paths that were not normalised.
            lowerPath.contains("/api/") || lowerPath.contains("\\api\\") -> "api"
            lowerPath.contains("/function/") || lowerPath.contains("\\function\\") -> "function"
            lowerPath.contains("/model/") || lowerPath.contains("\\model\\") -> "model"
            else -> null
        }
    }

    private fun getCurrentCodeSource(): CodeSource {
        return IComposerSettingsState.getInstance(projectService.project).codeSource
    }

    private fun inferCodeSourceFromRelativePath(relativePath: String): CodeSource? {
        val normalizedPath = relativePath.replace('\\', '/')
        return when {
            normalizedPath.startsWith("src/bizasset/") -> CodeSource.BIZASSET
            normalizedPath.startsWith("src/dev/") -> CodeSource.DEV
            else -> null
        }
    }

    private fun resolveCodeSourceForRelativePath(relativePath: String): CodeSource {
        // A path that does not name a source folder is routed to the configured code source.
        return inferCodeSourceFromRelativePath(relativePath) ?: getCurrentCodeSource()
    }

    private fun collectBulkPushCurrentFiles(
        codeSource: CodeSource,
        unsavedDocumentContents: Map<String, String>
    ): Map<String, BulkPushCurrentFile> {
        val projectBasePath = projectService.project.basePath ?: return emptyMap()
        val projectRoot = Paths.get(projectBasePath)
        // No base path and no src folder both give an empty result, and the merge then leaves the
        // snapshot unchanged.
        val sourceRoot = getBulkPushScanRoot(codeSource) ?: return emptyMap()

        val currentFiles = mutableMapOf<String, BulkPushCurrentFile>()
        sourceRoot.walkTopDown().forEach { file ->
            if (!file.isFile || !isRelevantFile(file)) {
                return@forEach
            }

            val relativePath = projectRoot.relativize(file.toPath()).toString().replace(File.separatorChar, '/')
            if (!isBulkPushRelevantRelativePath(relativePath, codeSource)) {
                return@forEach
            }

            val currentHash = unsavedDocumentContents[relativePath]?.let { HashUtils.calculateMD5(it) }
                ?: HashUtils.calculateMD5(file)

            currentFiles[relativePath] = BulkPushCurrentFile(
                currentHash = currentHash,
                type = inferType(relativePath)
            )
        }

        return currentFiles
    }

    private fun getBulkPushScanRoot(codeSource: CodeSource): File? {
        val projectBasePath = projectService.project.basePath ?: return null
        val srcRoot = File(projectBasePath, "src")
        if (!srcRoot.exists()) {
            return null
        }

        val preferredRoot = when (codeSource) {
            CodeSource.DEV -> File(srcRoot, "dev")
            CodeSource.BIZASSET -> File(srcRoot, "bizasset")
        }
        // If the source's own folder is missing, the whole src folder is scanned.
        // isBulkPushRelevantRelativePath then drops the other source's files.
        return preferredRoot.takeIf { it.exists() } ?: srcRoot.takeIf { it.exists() }
    }

    private fun isBulkPushRelevantRelativePath(relativePath: String, codeSource: CodeSource): Boolean {
        val normalizedPath = relativePath.replace('\\', '/').lowercase()
        if (!normalizedPath.endsWith(".groovy")) {
            return false
        }

        val isApiOrFunction = normalizedPath.contains("/api/") || normalizedPath.contains("/function/")
        if (!isApiOrFunction) {
            return false
        }

        return when (codeSource) {
            // DEV accepts any api or function path not under src/bizasset/, including paths in
            // other src subfolders. BIZASSET likewise accepts anything not under src/dev/.
            CodeSource.DEV -> !normalizedPath.startsWith("src/bizasset/")
            CodeSource.BIZASSET -> !normalizedPath.startsWith("src/dev/")
        }
    }
    
    /**
     * Gets the File path to the hash snapshot file based on current source configuration.
     * Uses project-relative path: {project.basePath}/.idea/icomposer/{srcConfig}/loadallcode_hashes.json
     * 
     * @param codeSource Code source to use; defaults to the current configuration
     * @return File pointing to the hash snapshot JSON file
     */
    private fun getHashSnapshotFile(
        codeSource: CodeSource = getCurrentCodeSource()
    ): File {
        val projectBasePath = projectService.project.basePath 
            ?: throw IllegalStateException("Project base path not found")
        
        val sourceDir = when (codeSource) {
            CodeSource.DEV -> "dev"
            CodeSource.BIZASSET -> "bizasset"
        }
        
        // For example, base path /work/p with BIZASSET gives
        // /work/p/.idea/icomposer/bizasset/loadallcode_hashes.json.
        return File(projectBasePath, "${BASE_HASH_SNAPSHOT_DIR}/${sourceDir}/${HASH_SNAPSHOT_FILE}")
    }
    
    /**
     * Clears the hash snapshot by deleting the hash snapshot file.
     */
    fun clearHashSnapshot() {
        try {
            // Only the configured source's file is deleted. The other source's snapshot is
            // untouched, and the result of delete is not checked.
            val hashFile = getHashSnapshotFile()
            
            if (hashFile.exists()) {
                hashFile.delete()
                LOG.info("Hash snapshot file cleared: ${hashFile.absolutePath}")
            }
            
        } catch (e: Exception) {
            LOG.error("Failed to clear hash snapshot", e)
        }
    }
    
    /**
     * Checks if the hash snapshot exists.
     *
     * @return true if hash snapshot file is found, false otherwise
     */
    fun hasHashSnapshot(): Boolean {
        return try {
            // A missing project base path makes getHashSnapshotFile throw, which is reported here
            // as false.
            getHashSnapshotFile().exists()
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Scans and filters hash entries according to:
     * - Include entries where local-current-hash equals the target baseline (unchanged files)
     * - Include entries where local-current-hash exists but the baseline doesn't (new files)
     * - Exclude entries where exclude-from-commit == true
     *
     * @return List of file paths that meet the criteria
     */
    fun scanAndFilterHashEntries(target: BaselineTarget = BaselineTarget.COMMIT): List<String> {
        return try {
            val fullSnapshot = loadFullHashSnapshot()
            val filteredPaths = mutableListOf<String>()

            // The result holds unchanged and new files. Modified files are left out, unlike
            // scanAndFilterHashEntriesDetailed. Entries without localCurrentHash are never
            // included.
            fullSnapshot.forEach { (path, entry) ->
                if (entry.excludeFromCommit == true) {
                    return@forEach
                }

                val baseline = resolveBaseline(entry, target)

                if (entry.localCurrentHash != null && baseline != null && entry.localCurrentHash == baseline) {
                    filteredPaths.add(path)
                    LOG.debug("Found unchanged file: $path")
                } else if (entry.localCurrentHash != null && baseline == null) {
                    filteredPaths.add(path)
                    LOG.debug("Found new file: $path")
                }
            }

            LOG.info("Filtered ${filteredPaths.size} files from ${fullSnapshot.size} total entries")
            // Sorted so the result order does not depend on the JSON key order.
            filteredPaths.sorted()
        } catch (e: Exception) {
            LOG.error("Failed to scan and filter hash entries", e)
            emptyList()
        }
    }
    
    /**
     * Scans and filters hash entries, returning detailed information about the filtering result.
     * 
     * This method categorizes the filtered results into:
     * - Modified files: local-current-hash != baseline
     * - New files: local-current-hash exists but baseline doesn't
     * 
     * @return FilteredHashResult containing categorized file paths and statistics
     */
    fun scanAndFilterHashEntriesDetailed(target: BaselineTarget): FilteredHashResult {
        return try {
            val fullSnapshot = loadFullHashSnapshot()
            filterHashEntriesDetailed(fullSnapshot, target)
        } catch (e: Exception) {
            LOG.error("Failed to scan and filter hash entries with details", e)
            FilteredHashResult(
                modifiedFiles = emptyList(),
                newFiles = emptyList(),
                totalFilteredCount = 0
            )
        }
    }

    private fun filterHashEntriesDetailed(
        hashSnapshot: Map<String, HashEntry>,
        target: BaselineTarget
    ): FilteredHashResult {
        val modifiedFiles = mutableListOf<String>()
        val newFiles = mutableListOf<String>()

        hashSnapshot.forEach { (path, entry) ->
            if (entry.excludeFromCommit == true) {
                return@forEach
            }

            val currentHash = entry.localCurrentHash
            val baseline = resolveBaseline(entry, target)

            // An entry with no current hash is skipped even when it has a baseline.
            if (currentHash == null) {
                return@forEach
            }

            when {
                // A null baseline is checked first, so it always counts as new. Equal hashes fall
                // into neither list.
                baseline == null -> newFiles.add(path)
                currentHash != baseline -> modifiedFiles.add(path)
            }
        }

        val result = FilteredHashResult(
            modifiedFiles = modifiedFiles.sorted(),
            newFiles = newFiles.sorted(),
            totalFilteredCount = modifiedFiles.size + newFiles.size
        )

        LOG.info("Filtered hash entries for $target - Modified: ${modifiedFiles.size}, New: ${newFiles.size}, Total: ${result.totalFilteredCount}")
        return result
    }

    private fun resolveBaseline(entry: HashEntry, target: BaselineTarget): String? {
        return when (target) {
            BaselineTarget.COMMIT -> entry.localBaseHash
            BaselineTarget.BULK_PUSH -> entry.bulkPushBaseHash
            BaselineTarget.PORTAL_PUSH -> entry.portalPushBaseHash
        }
    }

    /**
     * Each target selects which baseline field resolveBaseline compares localCurrentHash against.
     */
    enum class BaselineTarget {
        COMMIT,
        BULK_PUSH,
        PORTAL_PUSH
    }

    /**
     * Used by both the commit scan and the bulk push scan.
     */
    internal data class BulkPushCurrentFile(
        val currentHash: String,
        val type: String? = null
    )

    data class CommitDetectionResult(
        val filteredHashResult: FilteredHashResult,
        val snapshotView: CommitSnapshotView
    )

    /**
     * entries is keyed by project-relative path, with each path taken only from the snapshot its
     * path routes to. The counts are per code source.
     */
    data class CommitSnapshotView(
        val entries: Map<String, HashEntry>,
        val workspaceFileCounts: Map<CodeSource, Int>,
        val snapshotEntryCounts: Map<CodeSource, Int>
    )
    
    /**
     * Result of hash entry filtering containing detailed categorization.
     * 
     * @property modifiedFiles List of files that have been modified (local-current-hash != local-base-hash)
     * @property newFiles List of files that are new (local-current-hash exists but local-base-hash doesn't)
     * @property totalFilteredCount Total number of files that met the filtering criteria
     */
    data class FilteredHashResult(
        val modifiedFiles: List<String>,
        val newFiles: List<String>,
        val totalFilteredCount: Int
    )
}
