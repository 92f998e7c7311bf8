/*
 * Wraps a mutable string-keyed map of loosely typed fields and exposes typed read-only views over
 * common keys. Each view tries the capitalized key first, then the lowercase one. A value of the
 * wrong type counts as absent and yields null or a default of 0, 0L or "". Numbers of any type are
 * narrowed with toLong or toInt. toLegacyApiDetail builds an ApiDetail through these views,
 * fromLegacyApiDetail writes the fields back under capitalized keys only, and fromMap copies
 * entries as given.
 */
package com.garrorio.intellij.plugins.icomposer.models

/**
 * Flexible API detail model that uses a Map to hold
 * APIs with different sets of properties.
 */
data class FlexibleApiDetail(
    /**
     * Storage for all fields as a flexible map.
     * This allows handling APIs with varying properties.
     */
    val fields: MutableMap<String, Any?> = mutableMapOf()
) {
    /**
     * Get a field value by name.
     */
    fun getField(fieldName: String): Any? = fields[fieldName]

    /**
     * Get a field value by name with type casting.
     */
    inline fun <reified T> getFieldAs(fieldName: String): T? = fields[fieldName] as? T

    /**
     * Set a field value.
     */
    fun setField(fieldName: String, value: Any?) {
        // A null value is stored as a present key, so hasField returns true for it while the
        // getters treat it as absent.
        fields[fieldName] = value
    }

    /**
     * Check if a field exists.
     */
    fun hasField(fieldName: String): Boolean = fields.containsKey(fieldName)

    /**
     * Get all field names.
     */
    fun getAllFieldNames(): Set<String> = fields.keys

    /**
     * Get all fields as a map.
     */
    fun getAllFields(): Map<String, Any?> = fields.toMap()

    // Convenience properties for common fields (with null safety)

    val id: Long?
        get() = (fields["Id"] as? Number)?.toLong() ?: (fields["id"] as? Number)?.toLong()

    /**
     * Falls through on a failed cast: for {"Name": 5, "name": "x"} the cast of 5 to String fails,
     * so the result is "x".
     */
    val name: String
        get() = (fields["Name"] as? String) ?: (fields["name"] as? String) ?: ""

    val appName: String?
        get() = (fields["AppName"] as? String) ?: (fields["appName"] as? String)

    /**
     * GroupId and ModuleId default to 0L, so here a missing key cannot be told apart from a stored
     * 0.
     */
    val groupId: Long
        get() = (fields["GroupId"] as? Number)?.toLong() ?: (fields["groupId"] as? Number)?.toLong() ?: 0L

    val moduleId: Long
        get() = (fields["ModuleId"] as? Number)?.toLong() ?: (fields["moduleId"] as? Number)?.toLong() ?: 0L

    /**
     * toInt truncates, so a Status of 3.9 as a Double gives 3, and a Long outside the Int range
     * wraps.
     */
    val status: Int
        get() = (fields["Status"] as? Number)?.toInt() ?: (fields["status"] as? Number)?.toInt() ?: 0

    val version: Int
        get() = (fields["Version"] as? Number)?.toInt() ?: (fields["version"] as? Number)?.toInt() ?: 0

    val content: String
        get() = (fields["Content"] as? String) ?: (fields["content"] as? String) ?: ""

    val type: String?
        get() = (fields["Type"] as? String) ?: (fields["type"] as? String)

    /**
     * These nullable views return null only when neither key holds a Number.
     */
    val requestMethod: Int?
        get() = (fields["RequestMethod"] as? Number)?.toInt() ?: (fields["requestMethod"] as? Number)?.toInt()

    val requestType: Int?
        get() = (fields["RequestType"] as? Number)?.toInt() ?: (fields["requestType"] as? Number)?.toInt()

    val requestModelId: Long?
        get() = (fields["RequestModelId"] as? Number)?.toLong() ?: (fields["requestModelId"] as? Number)?.toLong()

    val responseType: Int?
        get() = (fields["ResponseType"] as? Number)?.toInt() ?: (fields["responseType"] as? Number)?.toInt()

    val responseModelId: Long?
        get() = (fields["ResponseModelId"] as? Number)?.toLong() ?: (fields["responseModelId"] as? Number)?.toLong()

    val recordUsage: Int?
        get() = (fields["RecordUsage"] as? Number)?.toInt() ?: (fields["recordUsage"] as? Number)?.toInt()

    val path: String?
        get() = (fields["Path"] as? String) ?: (fields["path"] as? String)

    val sourceCode: String?
        get() = (fields["SourceCode"] as? String) ?: (fields["sourceCode"] as? String)

    /**
     * Convert to legacy ApiDetail.
     */
    @Suppress("UNCHECKED_CAST")
    fun toLegacyApiDetail(): ApiDetail {
        // Properties, IsSse, StaticCompile, FuncScope, Integration and OldPrimaryKey are read only
        // under capitalized keys, so lowercase variants of them are dropped. The Properties cast
        // is unchecked, so it accepts any Map whatever its key type.
        return ApiDetail(
            id = id,
            name = name,
            appName = appName,
            groupId = groupId,
            moduleId = moduleId,
            status = status,
            version = version,
            content = content,
            properties = (fields["Properties"] as? Map<String, Any?>) ?: emptyMap(),
            type = type,
            requestMethod = requestMethod,
            requestType = requestType,
            requestModelId = requestModelId,
            responseType = responseType,
            responseModelId = responseModelId,
            recordUsage = recordUsage,
            isSse = fields["IsSse"] as? String,
            staticCompile = fields["StaticCompile"] as? String,
            path = path,
            funcScope = fields["FuncScope"] as? String,
            integration = fields["Integration"] as? String,
            sourceCode = sourceCode,
            oldPrimaryKey = fields["OldPrimaryKey"] as? String
        )
    }

    companion object {
        /**
         * Create FlexibleApiDetail from legacy ApiDetail.
         */
        fun fromLegacyApiDetail(apiDetail: ApiDetail): FlexibleApiDetail {
            // Writes all 23 keys capitalized, including null values, so hasField is true for every
            // one of them afterwards.
            return FlexibleApiDetail().apply {
                setField("Id", apiDetail.id)
                setField("Name", apiDetail.name)
                setField("AppName", apiDetail.appName)
                setField("GroupId", apiDetail.groupId)
                setField("ModuleId", apiDetail.moduleId)
                setField("Status", apiDetail.status)
                setField("Version", apiDetail.version)
                setField("Content", apiDetail.content)
                setField("Properties", apiDetail.properties)
                setField("Type", apiDetail.type)
                setField("RequestMethod", apiDetail.requestMethod)
                setField("RequestType", apiDetail.requestType)
                setField("RequestModelId", apiDetail.requestModelId)
                setField("ResponseType", apiDetail.responseType)
                setField("ResponseModelId", apiDetail.responseModelId)
                setField("RecordUsage", apiDetail.recordUsage)
                setField("IsSse", apiDetail.isSse)
                setField("StaticCompile", apiDetail.staticCompile)
                setField("Path", apiDetail.path)
                setField("FuncScope", apiDetail.funcScope)
                setField("Integration", apiDetail.integration)
                setField("SourceCode", apiDetail.sourceCode)
                setField("OldPrimaryKey", apiDetail.oldPrimaryKey)
            }
        }

        /**
         * Create FlexibleApiDetail from a raw map.
         */
        fun fromMap(map: Map<String, Any?>): FlexibleApiDetail {
            return FlexibleApiDetail().apply {
                // Keys are copied unchanged, so a map holding both "Name" and "name" keeps both
                // entries, and the name view reads "Name".
                map.forEach { (key, value) ->
                    setField(key, value)
                }
            }
        }
    }

    override fun toString(): String {
        // Shows key names but not their values, so Content and SourceCode stay out of the text.
        return "FlexibleApiDetail(name='$name', id=$id, fields=${fields.keys})"
    }
}
