package com.veldazo.viewbuilder.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.app.json.JSONObject
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel

// Details panel for a single data source: name, type, destination and
// authentication type. Back navigation closes the panel.
@Composable
fun DataSourceDetailsScreen(ds: JSONObject?, dataSourcesModel: DataSourcesModel) {

    // Always enabled while this panel is composed, so system back hides the details through the
    // model rather than leaving the screen. Removing it would let back navigation skip past the
    // open panel.
    BackHandler(true) {
        dataSourcesModel.updateShowDetails(false)
    }
    // Limits the panel to 85% of the height it is offered, leaving the rest of the parent visible
    // below it.
    Box(
        modifier = Modifier
            .fillMaxHeight(0.85f),
        contentAlignment = Alignment.TopEnd
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxHeight(1f)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {

                Box(
                    modifier = Modifier
                        .padding(
                            horizontal = 0.dp,
                            vertical = 8.dp
                        )
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxHeight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row() {
                            // A Row measures its children in order, so this label column takes 30%
                            // of the width and the value column next to it takes what is left.
                            // Each column's 8dp padding sits outside that share. For a 400dp row
                            // the label gets 0.3 × (400 − 16) + 16 ≈ 131dp and the value about
                            // 269dp. Changing 0.3f moves the split in all four rows only if each
                            // row is edited.
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.3f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = "Name:",
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            // fillMaxWidth here fills only the width the label column left over,
                            // not the whole row.
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                // When ds is null, the safe call yields null and Kotlin's
                                // toString() on null gives the literal text "null", so the value
                                // column always shows text instead of failing. The same holds for
                                // the Type and Destination rows.
                                Text(
                                    text = ds?.getString("dataSourceName").toString(),
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }

                        }
                        Row() {
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.3f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = "Type:",
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = ds?.getString("dataSourceType").toString(),
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                        Row() {
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.3f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = "Destination:",
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = ds?.getString("destination").toString(),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                        Row() {
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(0.3f),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text(
                                    text = "Auth Type:",
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            Column(
                                modifier = Modifier
                                    .padding(8.dp)
                                    .fillMaxWidth(),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                // The first letter is title-cased only when it is lowercase, so
                                // "basic" shows as "Basic" while "OAuth" stays unchanged and an
                                // empty value stays empty. The trailing toString() turns a null
                                // result into the text "null".
                                Text(
                                    text = ds?.getString("authenticationType")?.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }.toString(),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                }
                // Leaves an 8dp gap after the detail rows.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}
