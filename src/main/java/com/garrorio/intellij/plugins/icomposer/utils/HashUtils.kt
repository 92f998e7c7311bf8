package com.garrorio.intellij.plugins.icomposer.utils

import com.intellij.openapi.diagnostic.Logger
import org.apache.commons.codec.digest.DigestUtils
import java.io.File

/**
 * Utility object for calculating MD5 hashes of files and content.
 */
object HashUtils {
    
    private val LOG = Logger.getInstance(HashUtils::class.java)
    
    /**
     * Calculate MD5 hash of a file.
     *
     * @param file The file to hash
     * @return MD5 hash as lowercase hex string
     * @throws Exception if the file cannot be read or hashed
     */
    fun calculateMD5(file: File): String {
        // The file is decoded as UTF-8 text and hashed after line-ending normalisation, so a CRLF
        // file and its LF copy hash the same, and the result can differ from hashing the file's
        // raw bytes.
        return try {
            if (!file.exists()) {
                throw IllegalArgumentException("File does not exist: ${file.absolutePath}")
            }
            if (!file.isFile) {
                throw IllegalArgumentException("Path is not a file: ${file.absolutePath}")
            }
            
            // Read file content as string and calculate MD5
            val content = file.readText(Charsets.UTF_8)
            // This goes to the String overload, so the CRLF-to-LF normalisation applies to file
            // content too.
            calculateMD5(content)
            
        } catch (e: Exception) {
            // The missing-file and not-a-file errors thrown above also land here, so they are
            // logged as warnings before being rethrown unchanged.
            LOG.warn("Failed to calculate MD5 for file: ${file.absolutePath}", e)
            throw e
        }
    }
    
    /**
     * Calculate MD5 hash of string content.
     * Note: For files, use calculateMD5(File) which reads the file content.
     *
     * @param content The string content to hash
     * @return MD5 hash as lowercase hex string
     */
    fun calculateMD5(content: String): String {
        return try {
            // Normalise content: convert line endings to \n for consistency
            val normalised = content.replace("\r\n", "\n")
            // Only "\r\n" pairs are rewritten; a lone "\r" stays. For example, "a\r\nb" hashes
            // exactly like "a\nb".
            DigestUtils.md5Hex(normalised.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            LOG.error("Failed to calculate MD5 hash for string content", e)
            throw e
        }
    }
    
    /**
     * Calculate MD5 hash of byte array.
     *
     * @param bytes The byte array to hash
     * @return MD5 hash as lowercase hex string
     */
    fun calculateMD5(bytes: ByteArray): String {
        return try {
            // Raw bytes are hashed without normalisation, so a CRLF file's bytes give a different
            // hash from calculateMD5(File).
            DigestUtils.md5Hex(bytes)
        } catch (e: Exception) {
            LOG.error("Failed to calculate MD5 hash for byte array", e)
            throw e
        }
    }
    
    /**
     * Compare two MD5 hashes for equality (case-insensitive).
     *
     * @param hash1 First hash
     * @param hash2 Second hash
     * @return true if hashes are equal (case-insensitive), false otherwise
     *         Returns true if both are null, false if only one is null
     */
    fun compareHashes(hash1: String?, hash2: String?): Boolean {
        return when {
            // Both are null - consider them equal
            hash1 == null && hash2 == null -> true
            // Only one is null - consider them different
            hash1 == null || hash2 == null -> false
            // Both are non-null - compare after trimming whitespace
            else -> hash1.trim().equals(hash2.trim(), ignoreCase = true)
        }
    }
}
