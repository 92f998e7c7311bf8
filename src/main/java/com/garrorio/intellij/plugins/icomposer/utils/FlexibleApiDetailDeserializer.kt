package com.garrorio.intellij.plugins.icomposer.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.garrorio.intellij.plugins.icomposer.models.FlexibleApiDetail
import java.lang.reflect.Type

/**
 * Custom deserializer for FlexibleApiDetail to handle unknown fields from the API.
 * This allows the deserializer to accept any field from the API response without failing,
 * while still providing a structured way to access fields through FlexibleApiDetail.
 */
class FlexibleApiDetailDeserializer : JsonDeserializer<FlexibleApiDetail> {
    /**
     * Every top-level key is passed to setField, so unknown fields never make deserialization
     * fail.
     */
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): FlexibleApiDetail {
        // Input that is not a JSON object makes asJsonObject throw.
        val jsonObject = json.asJsonObject
        val detail = FlexibleApiDetail()
        
        // Process all fields from the JSON, whether known or unknown
        for (entry in jsonObject.entrySet()) {
            val fieldName = entry.key
            val value = extractValue(entry.value)
            detail.setField(fieldName, value)
        }
        
        return detail
    }
    
    /**
     * Helper method to extract the appropriate value from a JsonElement based on its type
     */
    private fun extractValue(element: JsonElement): Any? {
        return when {
            element.isJsonNull -> null
            element.isJsonPrimitive -> {
                val primitive = element.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    primitive.isNumber -> {
                        // Try to determine if it's an integer or a floating point number
                        val number = primitive.asNumber
                        val stringVal = primitive.asString
                        // A dot or an exponent in the literal selects Double, so 1.0 and 5e-3 stay
                        // Double.
                        if (stringVal.contains(".") || stringVal.contains("e", ignoreCase = true)) {
                            number.toDouble()
                        } else if (number.toLong() <= Int.MAX_VALUE && number.toLong() >= Int.MIN_VALUE) {
                            number.toInt()
                        } else {
                            // Too big for an Int, keep it as a Long
                            number.toLong()
                        }
                    }
                    primitive.isString -> primitive.asString
                    else -> primitive.toString() // Default fallback for unknown primitive types
                }
            }
            // Arrays become Lists and objects become mutable Maps, recursively, so nested values
            // get the same types as top-level fields.
            element.isJsonArray -> {
                // Convert JSON array to a simple list of values
                element.asJsonArray.map { extractValue(it) }
            }
            element.isJsonObject -> {
                // Convert nested JSON object to a map
                val map = mutableMapOf<String, Any?>()
                for (entry in element.asJsonObject.entrySet()) {
                    map[entry.key] = extractValue(entry.value)
                }
                map
            }
            else -> element.toString() // Default fallback for other types
        }
    }
}
