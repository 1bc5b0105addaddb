/*
 * Checks that shuffleJSON returns a new JSONArray holding the same eight object instances and
 * leaves the source array's order unchanged.
 */
package net.valravia.vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShuffleJSONTest {

    @Test
    fun shuffleGivesANewArrayOfTheSameObjects() {
        val servers = (1..8).map { JSONObject().put("id", it) }
        val array = JSONArray(servers)
        val shuffled = array.shuffleJSON()
        assertNotSame(array, shuffled)
        val items = (0 until shuffled.length()).map { shuffled.get(it) }
        // Sorting by id undoes the shuffle. JSONObject compares by identity, so every original
        // object must appear exactly once.
        assertEquals(servers, items.sortedBy { (it as JSONObject).getInt("id") })
        assertEquals(servers, (0 until array.length()).map { array.get(it) })
    }
}
