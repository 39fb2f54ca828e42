package com.veldazo.viewbuilder.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.model.alarms.AlarmsModel
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel

// Draws one row for a data source in the alarms list: a tappable row with
// the source name and a trailing arrow icon.
@Composable
fun AlarmDataSourceListItem(ds: DataSource, dataSourcesModel: DataSourcesModel, alarmsModel : AlarmsModel) {
    Box(
        modifier = Modifier.padding(
            horizontal = 0.dp,
            vertical = 8.dp
        ).fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The column fills the width, so the whole row is tappable. The Box's 8dp vertical padding
        // lies outside the tap area.
        Row(modifier = Modifier.clickable {
            // The source is stored before settings are shown. Keep this order so the source is
            // already set when the flag turns true.
            alarmsModel.updateDataSource(ds)
            alarmsModel.updateShowSettings(true)
        },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically)
            ) {
                Row(modifier = Modifier.padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Takes 80% of the row's width. Row measures its children in order, so the
                    // icon below gets what is left. On a 400dp row the text gets 320dp and the
                    // icon gets 80dp, less its 16dp start padding.
                    Text(
                        text = ds.name,
                        modifier = Modifier.padding(
                            bottom = 0.dp
                        ).fillMaxWidth(0.8f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = "description",
                        modifier = Modifier.fillMaxWidth(1f)
                            .padding(start = 16.dp,
                                    bottom = 3.dp
                            )
                    )
                }
            }
        }
    }
}
