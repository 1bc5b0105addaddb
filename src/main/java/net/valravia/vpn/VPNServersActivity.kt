/*
 * Helpers that rebuild a JSONArray of objects, either in random order or keeping only the objects
 * a predicate accepts.
 */
package net.valravia.vpn

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.shuffleJSON(): JSONArray =
    JSONArray((0 until length())
        .map { getJSONObject(it) }
        .shuffled())

private fun JSONArray.filterJSON(pred: (JSONObject) -> Boolean): JSONArray =
    (0 until length()).mapNotNull { i ->
        getJSONObject(i).takeIf { pred(it) }
    }.fold(JSONArray()) { acc, obj -> acc.put(obj); acc }
