/*
 * Stateless helpers shared across the app: scans over a JSON array of data-source records,
 * conversion of one record into a DataSource, and string and date formatting. The two lookups
 * return a new empty JSONObject instead of null when nothing matches.
 */
package com.veldazo.viewbuilder.utils

import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.dataSources.DataSource
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {

    /**
     * The lookahead skips a letter followed by whitespace, so "hello a world" becomes "Hello a
     * World".
     */
    fun String.capitaliseEachWord(): String {
        val regex = Regex("(\\b[a-z](?!\\s))")
        return regex.replace(this) { it.value.uppercase() }
    }

    /**
     * Linear scan that returns the first record whose dataSourceName equals dsName, so later
     * duplicates are never returned.
     */
    fun getDataSourceDetailsByName(dataSources: JSONArray, dsName: String): JSONObject {
        for (i in 0 until dataSources.length()) {
            val ds = dataSources.getJSONObject(i)
            if (ds["dataSourceName"] == dsName)
                return ds
        }

        return JSONObject()
    }

    /**
     * Same first-match scan as the name lookup, keyed on the destination string.
     */
    fun getDataSourceDetailsByDestination(dataSources: JSONArray, destination: String): JSONObject {
        for (i in 0 until dataSources.length()) {
            val ds = dataSources.getJSONObject(i)
            if (ds.getString("destination") == destination)
                return ds
        }

        return JSONObject()
    }

    /**
     * Copies a field only when its key is present and its value is non-empty (strings) or above
     * zero (ids), so other fields keep what DataSource() gives them.
     */
    fun createDsObjectfromJson(obj: JSONObject): DataSource {
        val ds: DataSource = DataSource()

        if (obj.has("dataSourceName")) {
            if (obj.getString("dataSourceName").isNotEmpty())
                ds.name = obj.getString("dataSourceName")
        }

        if (obj.has("dataSourceId")) {
            if (obj.getInt("dataSourceId") > 0)
                ds.id = obj.getInt("dataSourceId")
        }

        if (obj.has("destination")) {
            if (obj.getString("destination").isNotEmpty())
                ds.destination = obj.getString("destination")
        }

        if (obj.has("username")) {
            // Username and password also get a null check before the empty-string test.
            if (obj.get("username") != null) {
                if (obj.getString("username").isNotEmpty())
                    ds.username = obj.getString("username")
            }
        }

        if (obj.has("password")) {
            if (obj.get("password") != null) {
                if (obj.getString("password").isNotEmpty())
                    ds.password = obj.getString("password")
            }
        }

        if (obj.has("authenticationType")) {
            if (obj.getString("authenticationType").isNotEmpty())
                ds.authenticationType = obj.getString("authenticationType")
        }

        if (obj.has("dataSourceTypeId")) {
            if (obj.getInt("dataSourceTypeId") > 0)
                ds.dataSourceTypeId = obj.getInt("dataSourceTypeId")
        }

        return ds
    }

    /**
     * The pattern needs milliseconds and a numeric zone offset such as +0000, and any
     * ParseException yields the current time instead.
     */
    fun convertTimeStamp(timeStamp: String): Date {
        val now = Date()

        val timeAgoPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        val dateFormat = SimpleDateFormat(timeAgoPattern, Locale.ENGLISH)
        val date = try {
            dateFormat.parse(timeStamp)
        } catch (e: ParseException) {
            now
        }

        return date
    }

    fun escapeFormatName(str: String): String {
        return try {
            // Each "$xx" code maps to one character, so "a$20b$2dc" becomes "a b-c".
            str.replace("\$20", " ")
                .replace("\$2d", "-")
                .replace("\$3", "")
                .replace("\$2f", "/")
                .replace("\$40", "@")
                .replace("\$2e", ".")
        }catch (exception: Exception){
            str
        }
    }

    fun formatDate(date: Date, format: String): String {
        // No Locale is passed, so month and day names follow the device default locale.
        val formatter = SimpleDateFormat(format)
        return formatter.format(date)
    }

    /**
     * Draws from 62 letters and digits via Kotlin's default Random, and a length of zero or less
     * gives an empty string because the range is empty.
     */
    fun randomString(length: Int): String {
        val characters = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..length).map { characters.random() }.joinToString("")
    }

}
