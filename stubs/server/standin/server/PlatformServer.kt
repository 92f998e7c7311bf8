// Stands in for the platform's MC (portal) and Test (runtime) servers: HTTP routing and auth (see README: stubs/server).
package standin.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * One environment (MC or Test) on a loopback port: `--port <p> --seed <dir>`. Every path is served with and
 * without the leading `/api`; all but the two `/cas/` calls need a valid `Bearer` token.
 */
object PlatformServer {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val ruleFlow = Regex("/platform/rule/v1/flow/(restful|function|dataModel)/(save|find/name|find/list/page)")

    @JvmStatic
    fun main(args: Array<String>) {
        val arg = { name: String -> args[args.indexOf(name) + 1] }
        val server = start(arg("--port").toInt(), File(arg("--seed")))
        println("Platform server stand-in listening on http://127.0.0.1:${server.address.port} (seed ${arg("--seed")})")
    }

    /** Starts a server with its own state loaded from [seed]; port 0 picks a free port. */
    fun start(port: Int, seed: File): HttpServer {
        val state = PlatformState(seed)
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { ex -> handle(state, ex) }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    private fun handle(state: PlatformState, ex: HttpExchange) {
        val (status, answer) = try {
            200 to synchronized(state) { route(state, ex) }
        } catch (e: ApiError) {
            e.status to JsonObject().apply { addProperty("message", e.message) }
        } catch (e: Exception) {
            500 to JsonObject().apply { addProperty("message", e.toString()) }
        }
        val bytes = answer?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(s: PlatformState, ex: HttpExchange): JsonElement? {
        val path = ex.requestURI.rawPath.let { if (it.startsWith("/api/")) it.substring(4) else it }
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) null else JsonParser.parseString(text)
        val obj = body?.takeIf { it.isJsonObject }?.asJsonObject
        if (path == "/cas/get-token") return s.token(obj)
        val user = s.user(ex.requestHeaders.getFirst("Authorization")) ?: throw ApiError(401, "Unauthorized")
        val ide = "/platform/api-orchestration-test/v1/ide/"
        val flow = "/platform/api-orchestration-test/v1/flow/"
        val git = "/platform/dataio-gateway/git/v1/icomposer/"
        val batch = "/platform/rule/v1/flow/batch/"
        val page = { q["pageIndex"]?.toInt() ?: 1 } to { q["pageSize"]?.toInt() ?: 1000 }
        ruleFlow.matchEntire(path)?.let { m ->
            val kind = m.groupValues[1]
            return when (m.groupValues[2]) {
                "save" -> s.save(kind, obj ?: throw ApiError(400, "Missing body"))
                "find/name" -> s.findByName(kind, q["name"].orEmpty())
                else -> s.page(s.records.getValue(kind), obj, page.first(), page.second())
            }
        }
        return when (path) {
            "/cas/oauth2.0/v2/prepare" -> s.prepare()
            "/platform/context/public/context/v1/group/list/resourceCode" -> s.groupList(q["resourceCode"])
            "${ide}loadCodeTableFieldMap" -> s.codeTableFieldMap()
            "${ide}createBiz" -> s.createBiz(q["icmpGroup"], q["name"], q["repository"], q["branch"])
            "${flow}AI_Sdk_IDE_extract" -> s.extract(q)
            "${flow}AI_Chat_Resource_Select" -> s.resourceSelect(q["extractType"], obj)
            "${flow}sdk/config/utility/dependency" -> s.pom()
            "${batch}job/find/list/page" -> s.page(s.batchJobs, obj, page.first(), page.second())
            "${batch}step/item/list" -> s.stepItems(q["batchId"])
            "${batch}step/item/save" -> s.saveStepItem(obj ?: throw ApiError(400, "Missing body"))
            "${git}fileNameList" -> s.fileNameList(q["icmpGroup"], obj)
            "${git}fileContent" -> s.fileContent(obj)
            "${git}compile" -> s.compile(body?.asJsonArray)
            "${git}commit" -> s.commit(user, obj)
            else -> throw ApiError(404, "No such endpoint: ${ex.requestMethod} ${ex.requestURI.rawPath}")
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}
