// Stands in for the platform's MC (portal) and Test (runtime) servers: their in-memory state (see README: stubs/server).
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.apache.commons.codec.digest.DigestUtils
import org.codehaus.groovy.control.CompilationFailedException
import org.codehaus.groovy.control.CompilationUnit
import org.codehaus.groovy.control.Phases
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/** An answer other than 2xx: [status] with `{"message": ...}`. */
class ApiError(val status: Int, message: String) : Exception(message)

/** Case-insensitive member lookup, so `recordUsage` in a filter finds `RecordUsage` in a record. */
private fun JsonObject.v(key: String): JsonElement? =
    (get(key) ?: entrySet().firstOrNull { it.key.equals(key, true) }?.value)?.takeUnless { it.isJsonNull }
private fun JsonObject.str(key: String) = v(key)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.obj(key: String) = v(key)?.takeIf { it.isJsonObject }?.asJsonObject
private fun JsonObject.list(key: String) = v(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
private fun strings(items: Iterable<*>) = JsonArray().apply { items.forEach { add(it?.toString()) } }
private fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    pairs.forEach { (k, v) ->
        when (v) {
            null -> {}
            is JsonElement -> add(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            is Iterable<*> -> add(k, strings(v))
            else -> addProperty(k, v.toString())
        }
    }
}

/**
 * Users, groups, code tables, records (APIs, functions, data models), batches, documents, SDKs, rules, the POM and
 * the multi-branch file stores of one environment, loaded from the seed folder.
 */
class PlatformState(private val seed: File) {
    private val levels = mapOf("2" to "Platform", "3" to "BusinessCore", "4" to "BusinessRegion", "5" to "Tenant")
    private val users = array("users.json")
    private val groups = array("groups.json")
    private val codeTables = read("codeTables.json").asJsonObject
    val records = mapOf("restful" to array("apis.json"), "function" to array("functions.json"), "dataModel" to array("dataModels.json"))
    private val batches = read("batches.json").asJsonObject
    val batchJobs = batches.list("Jobs").toMutableList()
    private val stepItems = batches.list("StepItems").toMutableList()
    private val docs = array("docs.json")
    private val sdks = array("sdks.json")
    private val rules = read("rules.json").asJsonObject
    private val pomText = File(seed, "pom.xml").readText()
    private val tokens = mutableMapOf<String, Pair<String, Long>>()
    private val branches = mutableMapOf<String, Branch>()
    private var nextId = (records.values.flatten() + batchJobs + stepItems).maxOf { it.v("Id")!!.asLong } + 1

    /** A repository branch: files per icmpGroup and name, and the last commit id. */
    private class Branch(val files: MutableMap<String, MutableMap<String, JsonObject>> = mutableMapOf(), var head: String? = null)

    init {
        records.forEach { (kind, list) -> list.forEach { stamp(kind, it) } }
        array("repos.json").forEach { createBiz(it.str("icmpGroup"), it.str("name"), it.str("repository"), it.str("branch")) }
    }

    private fun read(name: String) = JsonParser.parseString(File(seed, name).readText())
    private fun array(name: String) = read(name).asJsonArray.map { it.asJsonObject }.toMutableList()
    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun md5(content: String) = DigestUtils.md5Hex(content.replace("\r\n", "\n").toByteArray(Charsets.UTF_8))
    private fun group(id: JsonElement?) = groups.find { id != null && it.str("GroupId") == id.asString }
    private fun groupByCode(code: String?) = groups.find { it.str("Code") == code }

    /** Groovy's own parser: the error message, or null when [content] parses. */
    private fun groovyError(name: String, content: String): String? = try {
        CompilationUnit().apply { addSource("$name.groovy", content); compile(Phases.CONVERSION) }
        null
    } catch (e: CompilationFailedException) {
        e.message ?: e.toString()
    }

    fun token(body: JsonObject?): JsonObject {
        val user = users.find { u -> listOf("tenant_code", "username", "password").all { u.str(it) == body?.str(it) } }
            ?: return json("auth_result" to false, "message" to "Wrong tenant, user name or password", "err_code" to "AUTH_FAILED")
        val token = UUID.randomUUID().toString().replace("-", "")
        val expireIn = 7200
        tokens[token] = user.str("username")!! to System.currentTimeMillis() + expireIn * 1000L
        return json("auth_result" to true, "access_token" to token, "expire_in" to expireIn)
    }

    /** The user name of a valid `Bearer` token, or null. */
    fun user(authorization: String?): String? {
        val entry = tokens[authorization?.removePrefix("Bearer ")?.trim()] ?: return null
        return entry.first.takeIf { entry.second > System.currentTimeMillis() }
    }

    fun prepare() = json("data" to json("exchange_code" to UUID.randomUUID().toString()))

    fun groupList(resourceCode: String?) = JsonArray().apply {
        groups.filter { resourceCode == null || it.str("ResourceTypeCode") == resourceCode }.forEach { add(it) }
    }

    /** The seed's tables, with GroupId and ModuleId built from the groups. */
    fun codeTableFieldMap(): JsonObject = codeTables.deepCopy().apply {
        add("GroupId", JsonArray().apply {
            groups.forEach { add(json("Code" to it.str("Code"), "Id" to it.v("GroupId"), "ModuleId" to it.obj("Module")?.v("ModuleId"), "Description" to it.str("Name"))) }
        })
        add("ModuleId", JsonArray().apply {
            groups.mapNotNull { it.obj("Module") }.distinctBy { it.str("ModuleId") }
                .forEach { add(json("Code" to it.str("Code"), "Description" to it.str("Name"), "Id" to it.v("ModuleId"))) }
        })
    }

    /** RecordUsage from the record's group, Md5Value of its code (a data model's is its SourceCode). */
    private fun stamp(kind: String, rec: JsonObject) {
        group(rec.v("GroupId"))?.let { rec.add("RecordUsage", it.v("RecordUsage")) }
        rec.addProperty("Md5Value", md5(rec.str(if (kind == "dataModel") "SourceCode" else "Content").orEmpty()))
    }

    /** Stores [body] over the record with its Id (or, with [byName], its Name): Id assigned, Version counted up. */
    private fun upsert(list: MutableList<JsonObject>, body: JsonObject, byName: Boolean): JsonObject {
        val id = body.v("Id")?.asLong
        val old = list.find { id != null && it.v("Id")?.asLong == id } ?: list.find { byName && it.str("Name") == body.str("Name") }
        val rec = old?.deepCopy() ?: JsonObject()
        body.entrySet().forEach { (k, v) -> rec.add(k, v) }
        rec.addProperty("Id", old?.v("Id")?.asLong ?: id ?: nextId++)
        rec.addProperty("Version", (old?.v("Version")?.asInt ?: 0) + 1)
        rec.addProperty("LatestUpdateTime", now())
        if (old != null) list[list.indexOf(old)] = rec else list += rec
        return rec
    }

    fun save(kind: String, body: JsonObject): JsonObject {
        groovyError(body.str("Name") ?: "Script", body.str("Content").orEmpty())?.let { throw ApiError(422, it) }
        return upsert(records.getValue(kind), body, byName = true).also { stamp(kind, it) }
    }

    fun findByName(kind: String, name: String) = records.getValue(kind).find { it.str("Name") == name }

    /** A page of [all] matching every non-empty member of [filter]. */
    fun page(all: List<JsonObject>, filter: JsonObject?, index: Int, size: Int): JsonObject {
        val conditions = filter?.entrySet().orEmpty().filter { it.value.isJsonPrimitive && it.value.asString.isNotEmpty() }
        val hits = all.filter { r -> conditions.all { (k, v) -> r.str(k) == v.asString } }
        val from = ((index - 1) * size).coerceIn(0, hits.size)
        val slice = hits.subList(from, minOf(from + size, hits.size))
        return json(
            "ElementsInCurrentPage" to JsonArray().apply { slice.forEach { add(it) } },
            "NumberOfElementsInCurrentPage" to slice.size, "TotalElements" to hits.size,
            "TotalPages" to (hits.size + size - 1) / size
        )
    }

    fun stepItems(batchId: String?) = JsonArray().apply { stepItems.filter { it.str("BatchId") == batchId }.forEach { add(it) } }

    fun saveStepItem(body: JsonObject) = upsert(stepItems, body, byName = false)

    fun extract(q: Map<String, String>): JsonElement {
        val sdk = { sdks.find { it.str("SdkName") == q["sdkClient"] } ?: throw ApiError(404, "No SDK ${q["sdkClient"]}") }
        val method = { sdk().obj("Methods")?.obj(q["sdkMethod"].orEmpty()) ?: throw ApiError(404, "No method ${q["sdkMethod"]}") }
        return when (q["extractType"]) {
            "agentRule", "lingmaRule" -> JsonPrimitive(rules.str("agentRule"))
            "allDocList" -> strings(docs.map { it.str("Name") })
            "documentMD" -> JsonPrimitive(docs.find { it.str("Name") == q["documentName"] }?.str("Content") ?: throw ApiError(404, "No document ${q["documentName"]}"))
            "allSDK" -> json("sdkdomain" to JsonArray().apply { sdks.forEach { add(json("SdkName" to it.str("SdkName"))) } })
            "sdkSwagger" -> sdk().obj("Swagger")!!
            "apiListBySDK" -> strings(sdk().obj("Methods")!!.keySet())
            "sdkFull" -> JsonPrimitive(method().str("Full"))
            "sdkSimple" -> JsonPrimitive(method().str("Simple"))
            else -> throw ApiError(400, "Unknown extractType ${q["extractType"]}")
        }
    }

    private fun docItem(doc: JsonObject) = json("DataCate" to "DOC", "DataId" to doc.str("DataId"), "Display" to doc.str("Name")!!.removeSuffix(".md"))

    /** `full`: the categories (documents, SDKs with their methods); `single`: the document named by the body. */
    fun resourceSelect(type: String?, body: JsonObject?): JsonElement = when (type) {
        "full" -> json(
            "DOC" to JsonArray().apply { docs.forEach { add(docItem(it)) } },
            "SDK" to json(*sdks.map { it.str("SdkName")!! to it.obj("Methods")!!.keySet() }.toTypedArray())
        )
        "single" -> JsonPrimitive(docs.find { it.str("DataId") == body?.str("DataId") }?.str("Content") ?: throw ApiError(404, "No document ${body?.str("DataId")}"))
        else -> throw ApiError(400, "Unknown extractType $type")
    }

    fun pom() = JsonPrimitive(pomText)

    private fun branch(req: JsonObject?, create: Boolean = false): Branch? {
        val key = "${req?.str("repository")}|${req?.str("branch")}"
        return if (create) branches.getOrPut(key) { Branch() } else branches[key]
    }

    private fun lines(text: String?) = text?.trimEnd('\n')?.takeIf { it.isNotEmpty() }?.lines().orEmpty()

    private fun fileItem(name: String, content: String, groupCode: String?, src: JsonObject?) = json(
        "Content" to content, "GroupCode" to groupCode.orEmpty(), "ModuleId" to groupByCode(groupCode)?.obj("Module")?.v("ModuleId"),
        "Name" to name, "Md5Value" to md5(content), "ClassData" to src?.str("ClassData").orEmpty(),
        "SourceCode" to content, "StaticCompile" to (src?.str("StaticCompile") ?: "N")
    )

    /** One group's answer; Level is the level folder of the first file's group. */
    private fun groupResponse(icmpGroup: String?, items: List<JsonObject>) = json(
        "IcomposerGroup" to icmpGroup, "SourceCodeList" to JsonArray().apply { items.forEach { add(it) } },
        "Level" to levels[groupByCode(items.firstOrNull()?.str("GroupCode"))?.str("RecordUsage")].orEmpty()
    )

    private fun kindOf(icmpGroup: String?) = if (icmpGroup == "groovy-function") "function" else "restful"

    /** Puts the named API (`groovy-restful`) or function (`groovy-function`) of this server into a branch. */
    fun createBiz(icmpGroup: String?, name: String?, repository: String?, branch: String?): JsonObject {
        val kind = kindOf(icmpGroup)
        val rec = findByName(kind, name.orEmpty()) ?: throw ApiError(404, "No $kind named $name")
        val item = fileItem(name!!, rec.str("Content").orEmpty(), group(rec.v("GroupId"))?.str("Code"), rec)
        branch(json("repository" to repository, "branch" to branch), create = true)!!.files.getOrPut(icmpGroup!!) { mutableMapOf() }[name] = item
        return item
    }

    fun fileNameList(icmpGroup: String?, req: JsonObject?) = strings(branch(req)?.files?.get(icmpGroup)?.keys.orEmpty().sorted())

    fun fileContent(body: JsonObject?): JsonArray {
        val files = branch(body?.obj("request"))?.files
        return JsonArray().apply {
            body?.list("icomposerGroupList").orEmpty().forEach { g ->
                val icmpGroup = g.str("icomposerGroup")
                add(groupResponse(icmpGroup, g.list("sourceCodeList").mapNotNull { files?.get(icmpGroup)?.get(it.str("Name")) }))
            }
        }
    }

    /** Parses every item (422 on the first error) and answers them with GroupCode, ModuleId and Md5Value. */
    fun compile(body: JsonArray?) = JsonArray().apply {
        body?.map { it.asJsonObject }.orEmpty().forEach { g ->
            val icmpGroup = g.str("icomposerGroup")
            add(groupResponse(icmpGroup, g.list("sourceCodeList").map { item ->
                val name = item.str("Name").orEmpty()
                val content = item.str("Content").orEmpty()
                groovyError(name, content)?.let { throw ApiError(422, it) }
                val known = branches.values.firstNotNullOfOrNull { it.files[icmpGroup]?.get(name) }?.str("GroupCode")
                    ?: findByName(kindOf(icmpGroup), name)?.let { group(it.v("GroupId"))?.str("Code") }
                fileItem(name, content, item.str("GroupCode") ?: known, item)
            }))
        }
    }

    /** Stores the items in the branch; the commit id is the SHA-1 of the parent, the message and what was committed. */
    fun commit(user: String, body: JsonObject?): JsonObject {
        val req = body?.obj("request")
        val branch = branch(req, create = true)!!
        val message = req?.str("commitMessage").orEmpty()
        val sha = MessageDigest.getInstance("SHA-1").apply { update("${branch.head}\n$message\n".toByteArray()) }
        val diffs = JsonArray()
        var additions = 0
        var deletions = 0
        body?.list("icomposerGroupList").orEmpty().forEach { g ->
            val files = branch.files.getOrPut(g.str("icomposerGroup").orEmpty()) { mutableMapOf() }
            g.list("sourceCodeList").forEach { item ->
                val name = item.str("Name").orEmpty()
                val old = files[name]
                val new = fileItem(name, item.str("Content").orEmpty(), item.str("GroupCode") ?: old?.str("GroupCode"), item)
                files[name] = new
                val path = "${g.str("icomposerGroup")}/$name.groovy"
                if (old?.str("Md5Value") == new.str("Md5Value")) return@forEach
                val oldLines = lines(old?.str("Content"))
                val newLines = lines(new.str("Content"))
                additions += newLines.size
                deletions += oldLines.size
                sha.update("$path ${new.str("Md5Value")}\n".toByteArray())
                diffs.add(json(
                    "DeletedFile" to false, "Diff" to (oldLines.map { "-$it" } + newLines.map { "+$it" }).joinToString("\n"),
                    "NewFile" to (old == null), "NewPath" to path, "OldPath" to path, "RenamedFile" to false,
                    "a_mode" to if (old == null) "0" else "100644", "b_mode" to "100644"
                ))
            }
        }
        val id = sha.digest().joinToString("") { "%02x".format(it) }
        val parents = listOfNotNull(branch.head)
        branch.head = id
        val time = now()
        val email = "$user@example.com"
        return json("Commit" to json(
            "AuthorEmail" to email, "AuthorName" to user, "AuthoredDate" to time, "CommittedDate" to time,
            "CommitterEmail" to email, "CommitterName" to user, "CreatedAt" to time, "Id" to id, "Message" to message,
            "ParentIds" to parents, "ProjectId" to 1, "ShortId" to id.take(8),
            "Stats" to json("Additions" to additions, "Deletions" to deletions, "Total" to additions + deletions),
            "Title" to message.lineSequence().first(), "WebUrl" to "${req?.str("repository")?.removeSuffix(".git")}/-/commit/$id"
        ), "Diffs" to diffs)
    }
}
