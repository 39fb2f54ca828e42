package com.veldazo.viewbuilder.ui.query

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.query.QueryModel

@Composable
fun TableScreen() {
    // Sample data
    val tableData = List(100) { Pair(it, "Item $it") }

    // Column weights
    val column1Weight = 0.3f
    // The weights sum to 1, giving the two columns 30% and 70% of the row width.
    val column2Weight = 0.7f

    LazyColumn(
            modifier =
                    Modifier.fillMaxSize()
                            .padding(16.dp) // Adjust padding as needed
    ) {
        // Header row
        item { Row { TableCell("Column 1", column1Weight) } }

        // Table rows
        items(tableData) { (id, text) ->
            Row {
                TableCell(id.toString(), column1Weight)
                TableCell(text, column2Weight)
            }
        }
    }
}


@Composable
fun RowScope.TableCell(text: String, weight: Float) {
    // Border comes before padding, so the padding falls inside the border.
    Text(
            text = text,
            modifier = Modifier
                    .border(1.dp, Color.Black)
                    .weight(weight)
                    .padding(8.dp)
    )
}

@Composable
fun TableContent(queryModel: QueryModel) {
    val scrollStateHorizontal = rememberScrollState()
    val scrollStateVertical = rememberScrollState()
    val headings = queryModel.tableHeadings.collectAsState().value
    val rows = queryModel.tableRows.collectAsState().value
    System.out.print(headings)
    // Both scroll modifiers sit on the one Row, so all columns scroll together in both directions.
    Row(
            modifier =
                    Modifier.fillMaxSize()
                            .verticalScroll(scrollStateVertical)
                            .horizontalScroll(scrollStateHorizontal),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
    ) {
        // Nothing is drawn when headings are null or empty or rows are null; an empty rows array
        // leaves only headings.
        if (headings != null && headings.length() > 0)
            if (rows != null) for (i in 0 until headings.length()) {
                Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                ) {
                    // A heading that can't be read as a string gives an empty column name for the
                    // Item lookups.
                    val colName = try { headings.getString(i) } catch (e: Exception) {""}
                    val heading = headings.getString(i)
                    ColHeading(heading)
                    for (i in 0 until rows.length()) {
                        // A row that can't be read as an object becomes an empty one, so every
                        // column still gets one Item per row and the columns stay aligned.
                        val row = try {rows.getJSONObject(i)} catch (e:Exception) { JSONObject() }
                        Item(colName, row)
                    }
                }
                }
    }
}
