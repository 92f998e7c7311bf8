package com.garrorio.intellij.plugins.icomposer.push

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

const val API = "src/dev/Platform/PolicyPlatform/api/getPolicy/getPolicy.groovy"
const val FUNCTION = "src/dev/BusinessCore/PolicyCore/function/calcPremium/calcPremium.groovy"

/** Reload All Code with "Load all modules", up to its closing notification. */
fun IdeFixture.reloadAllCode() {
    perform("IComposer.ReloadAllCode")
    click(dialog("Reload Code"), "OK")
    notification("Files initialized successfully!")
}

/** The record of the API (`restful`) or function named [name] on the server at [url], signed in as the seed's user. */
fun record(url: String, kind: String, name: String): JsonObject {
    val http = HttpClient.newHttpClient()
    val send = { request: HttpRequest.Builder -> http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body() }
    val signIn = """{"tenant_code":"DEMO","username":"developer","password":"demo123"}"""
    val token = JsonParser.parseString(send(HttpRequest.newBuilder(URI("$url/cas/get-token"))
        .POST(HttpRequest.BodyPublishers.ofString(signIn)))).asJsonObject["access_token"].asString
    return JsonParser.parseString(send(HttpRequest.newBuilder(URI("$url/api/platform/rule/v1/flow/$kind/find/name?name=$name"))
        .header("Authorization", "Bearer $token"))).asJsonObject
}
