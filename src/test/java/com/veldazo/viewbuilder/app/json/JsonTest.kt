/*
 * Tests for JSONObject and JSONArray: parsing text with surrounding whitespace, printing it back,
 * building objects by chained put calls, and reading values through typed getters, which must
 * throw JSONException on missing keys, wrong types or malformed text.
 */
package com.veldazo.viewbuilder.app.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonTest {
    @Test
    fun parsesAndPrintsNestedValues() {
        val text = """{"a":1,"b":[true,null,"x\n\u00e9"],"c":{"d":2.5,"e":12345678901}}"""
        val obj = JSONObject(" $text ")
        assertEquals(text.replace("\\u00e9", "é"), obj.toString())
        assertEquals("x\né", obj.getJSONArray("b").getString(2))
        assertEquals(2.5, obj.getJSONObject("c").getDouble("d"), 0.0)
        // 12345678901 is outside the Int range, so this checks the value comes back whole as a
        // Long.
        assertEquals(12345678901L, obj.getJSONObject("c").getLong("e"))
        assertTrue(obj.has("a"))
        assertNull(JSONObject("""{"n":null}""")["n"])
    }

    @Test
    fun buildsNestedObjectsInInsertionOrder() {
        val inner = JSONArray().put(JSONObject().put("k", "v"))
        val obj = JSONObject().put("z", inner).put("a", 3).put("t", true)
        // This change after the put still shows in the output, so the object holds the same array,
        // not a copy.
        inner.put(4)
        assertEquals("""{"z":[{"k":"v"},4],"a":3,"t":true}""", obj.toString())
        obj.remove("a")
        inner.remove(0)
        assertEquals("""{"z":[4],"t":true}""", obj.toString())
    }

    @Test
    fun gettersThrowOnMissingKeysWrongTypesAndBadText() {
        val obj = JSONObject("""{"s":"text","n":3.5,"o":{}}""")
        assertThrows(JSONException::class.java) { obj.getString("missing") }
        assertThrows(JSONException::class.java) { obj.getInt("s") }
        // 3.5 is a number, yet getInt throws instead of truncating it to 3.
        assertThrows(JSONException::class.java) { obj.getInt("n") }
        assertThrows(JSONException::class.java) { obj.getJSONArray("o") }
        assertThrows(JSONException::class.java) { obj.getBoolean("s") }
        assertEquals("", obj.optString("missing"))
        // These cases cover empty text, an unclosed brace, a trailing comma, a leading zero, extra
        // text after the object, and a top-level array.
        for (bad in listOf("", "{", """{"a":1,}""", """{"a":01}""", """{"a":1} x""", "[1]")) {
            assertThrows(bad, JSONException::class.java) { JSONObject(bad) }
        }
    }
}
