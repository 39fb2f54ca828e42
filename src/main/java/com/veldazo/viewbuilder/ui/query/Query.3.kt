package com.veldazo.viewbuilder.ui.query

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.query.QueryModel
import com.veldazo.viewbuilder.utils.Utils

// Draws one saved-query row: a tappable row with the query text and a
// button that runs the saved query.
@Composable
fun QuerySavedQueryListItem(query: String, destination: String, queryModel: QueryModel, dataSources: JSONArray, id:String, loginViewModel: LoginViewModel, appViewModel: AppViewModel)
{
    // The run button reads this selected source at click time, so a tap on the row first switches
    // it to this row's destination.
    val dataSourceSelected by queryModel.dataSource.collectAsState()
    // Collected as state so the run always sends the current phone number.
    val tel by loginViewModel.telephone.collectAsState()

    Box (modifier = Modifier
        .padding(horizontal = 0.dp, vertical = 8.dp)
        .fillMaxWidth(),
        contentAlignment = Alignment.TopStart)
    {
        // A tap loads the query into the editor without running it: the source is set from this
        // row's destination, the sheet is closed, then the text and id are stored.
        Row(
            modifier = Modifier
                .clickable(onClick = {
                    val ds = Utils.getDataSourceDetailsByDestination(dataSources, destination)
                    queryModel.updateDataSource(Utils.createDsObjectfromJson(ds))
                    queryModel.updateShowSavedQuerySheet(false)
                    queryModel.updateQuery(query)
                    queryModel.updateSelectedQueryId(id)

                }),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        )
        {
            Column(
                modifier = Modifier
                    .padding(4.dp, 4.dp, 4.dp, 4.dp)
                    .fillMaxWidth(1f)
                    .align(alignment = Alignment.CenterVertically),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .padding(4.dp, 4.dp, 4.dp, 4.dp)
                        .fillMaxWidth()
                    ,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Takes 80% of the row's width for the query text. The button column after it
                    // fills what remains.
                    Column(
                        modifier = Modifier
                            .padding(4.dp, 4.dp, 4.dp, 4.dp)
                            .fillMaxWidth(0.8f)
                            .align(alignment = Alignment.CenterVertically),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {

                        Text(
                            text = query,
                            modifier = Modifier
                                .padding(4.dp, 4.dp, 4.dp, 4.dp)
                                .fillMaxWidth(1f),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                    Column(modifier = Modifier
                        .padding(4.dp, 4.dp, 4.dp, 4.dp)
                        .fillMaxWidth()
                        .align(alignment = Alignment.CenterVertically),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ){
                        // Only savedQueryId names the query here. The text and title fields are
                        // passed empty. The URL joins the selected source's url and destination,
                        // so "base/" and "db1" give "base/db1". The sheet closes after runAction
                        // returns.
                        IconButton(onClick = {
                            runAction (
                                viewModel = queryModel,
                                phoneNumber = tel,
                                url = dataSourceSelected.url + dataSourceSelected.destination,
                                dsValues = dataSourceSelected.dsValues,
                                targetDS = dataSourceSelected.destination,
                                whatAction = "" +
                                        "run_saved_query",
                                itemLabel = "",
                                queryToRun = "",
                                queryToSaveTitle = "",
                                queryToSave = "",
                                savedQueryId = id,
                                errorMsg = "",
                                appViewModel = appViewModel
                            )
                            queryModel.updateShowSavedQuerySheet(false)
                        },content = { Icon(Icons.Outlined.PlayArrow, contentDescription = "Saved Query") })
                    }
                }
            }
        }
    }
}
