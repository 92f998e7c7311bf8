/*
 * Checks, without an IDE, two rules that pushing depends on. The first is how UrlUtils builds
 * server paths from the configured URL. The second is that a server record read through
 * FlexibleApiDetailDeserializer is written back by Gson with the same values and field order.
 */
package com.garrorio.intellij.plugins.icomposer.push

import com.garrorio.intellij.plugins.icomposer.models.FlexibleApiDetail
import com.garrorio.intellij.plugins.icomposer.utils.FlexibleApiDetailDeserializer
import com.garrorio.intellij.plugins.icomposer.utils.UrlUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Modifier

class PushRulesTest {
    @Test
    fun `a portal URL drops the api prefix of every server path, any other URL keeps it`() {
        // Every static one-argument method whose name ends in Path is found by reflection, so a
        // new path builder is covered without editing the test. The size check guards against the
        // filter matching nothing.
        val paths = UrlUtils::class.java.declaredMethods
            .filter { Modifier.isStatic(it.modifiers) && it.name.endsWith("Path") && it.parameterCount == 1 }
        assertTrue(paths.size >= 15, paths.toString())
        paths.forEach { path ->
            val portal = path.invoke(null, "https://PORTAL-gw.example.com") as String
            assertTrue(portal.startsWith("/platform/"), "${path.name}: $portal")
            listOf("http://localhost:8080", "", null).forEach { url -> assertEquals("/api$portal", path.invoke(null, url), path.name) }
        }
    }

    @Test
    fun `a record read through the flexible deserializer is sent back with the same values`() {
        // The record mixes a long above 2^53, a fractional number, a string flag, a boolean and
        // nested arrays and objects. 9007199254740993 would become ...992 if held as a double, so
        // it proves whole numbers survive exactly.
        val record = """{"Id":3001,"Name":"getPolicy","Version":7,"OldPrimaryKey":9007199254740993,"Rate":1.5,"IsSse":"N",""" +
            """"Enabled":true,"Properties":{"tags":["a",2,{"k":"v"}]}}"""
        val gson = GsonBuilder().registerTypeAdapter(FlexibleApiDetail::class.java, FlexibleApiDetailDeserializer()).create()
        val detail = gson.fromJson(record, FlexibleApiDetail::class.java)
        detail.setField("Content", "return 1")
        // dropLast(1) removes the closing brace, so Content is expected as the last field: the
        // existing fields keep their order and the set field is appended.
        assertEquals(record.dropLast(1) + ""","Content":"return 1"}""", Gson().toJson(detail.getAllFields()))
        // The typed accessors read Id as a Long and Version as an Int.
        assertEquals(listOf<Any?>(3001L, 7, "getPolicy"), listOf(detail.id, detail.version, detail.name))
    }
}
