// Stand-in for the SysaLix backend (not the real server): small JSON helpers for the stand-in's handlers.
package sysalix.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant

/** Builds a JSON object from plain Kotlin values (null, String, Number, Boolean, List, Map, JsonElement). */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map { json(it) })
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    else -> error("not JSON: $value")
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.strMap(key: String): Map<String, String>? =
    (this[key] as? JsonObject)?.mapValues { it.value.jsonPrimitive.contentOrNull.orEmpty() }

fun iso(ms: Long?): String? = ms?.let { Instant.ofEpochMilli(it).toString() }

/** A refusal answered as `{"ok": false, "error": message, "code": code}` with [status]. */
class Refusal(val status: Int, val code: String, message: String) : Exception(message)
