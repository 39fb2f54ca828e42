package com.veldazo.viewbuilder.ui.query

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.model.dataSources.DataSource
import com.veldazo.viewbuilder.model.query.QueryModel

// One entry in the data source list; tapping it selects the source and closes the sheet.
@Composable fun QueryDataSourceListItem(ds: DataSource, queryModel: QueryModel) {
    Box(
        modifier = Modifier
            .padding(vertical = 8.dp, horizontal = 0.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
    // The click handler is on the inner Row, so the Box's 8.dp vertical padding stays outside the
    // tap target and only spaces entries apart.
    Row(modifier = Modifier.clickable {
        // The data source is stored before the sheet is hidden, so the selection is already
        // recorded when the sheet closes.
        queryModel.updateDataSource(ds)
        queryModel.updateShowDsSheet(false)
    }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // This Column's own CenterVertically alignment overrides the Row's Alignment.Top.
        Column(
            modifier = Modifier
                .padding(4.dp)
                .fillMaxWidth()
                .align(alignment = Alignment.CenterVertically),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .padding(4.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {

                Text(
                    text = ds.name,
                    modifier = Modifier
                        .padding(4.dp)
                        .fillMaxWidth(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )


            }
        }
    }
    }


}
