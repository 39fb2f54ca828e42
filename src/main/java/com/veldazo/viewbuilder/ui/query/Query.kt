/*
 * Draws the query screen and routes every user action through the QueryModel's state flows, which
 * the screen collects and redraws from. The data source is picked from a sheet. Pressing the
 * read-only data source field raises a show flag, and tapping a list entry stores the source and
 * clears that flag. Typed text goes back through updateQuery. The run button marks the load as in
 * progress, clears the error and calls getQuery, and TableContent then draws the model's
 * tableHeadings and tableRows one column at a time. The saved-query sheet lists entries from
 * savedQueries. Its rows either load a query into the editor or run it by id through runAction.
 * Both sheets appear and vanish only through the model's show flags.
 */
package com.veldazo.viewbuilder.ui.query

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.GetDataState
import com.veldazo.viewbuilder.model.dataSources.DataSourcesModel
import com.veldazo.viewbuilder.model.dataSources.SaveState
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.query.QueryModel
import com.veldazo.viewbuilder.ui.settings.updateGeneralSettings
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import com.veldazo.viewbuilder.model.dataSources.DataSource
import androidx.compose.material.icons.outlined.PlayArrow
import com.veldazo.viewbuilder.app.json.JSONArray
import com.veldazo.viewbuilder.utils.Utils
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.veldazo.viewbuilder.app.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Query screen: data source field, query editor, run button, result table and the
 * saved-query and data-source bottom sheets.
 */
@Composable
fun QueryScreen(modifier: Modifier = Modifier, queryModel: QueryModel, loginViewModel: LoginViewModel, dataSourcesModel: DataSourcesModel, appViewModel: AppViewModel) {
    // Focus requester
    val focusRequester = remember { FocusRequester() }

    // Query from QueryModel
    val query by queryModel.query.collectAsState()

    // A read-only TextField has no click callback of its own, so presses are watched through this
    // interaction source and turned into a sheet request by the effect below.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Data Sources from DataSourcesModel
    val dataSources by dataSourcesModel.dataSources.collectAsState()

    // Saved Queries from QueryModel
    val savedQueries by queryModel.savedQueries.collectAsState()

    // Current Data Source from QueryModel
    val dataSource by queryModel.dataSource.collectAsState()

    // Loading state from QueryModel
    val loadingState by queryModel.getState.collectAsState()

    // Error message from QueryModel
    val errorMessage by queryModel.errorMessage.collectAsState()

    // Telephone
    val tel by loginViewModel.telephone.collectAsState()

    // Used by the run button to close the soft keyboard after a query is sent.
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current

    // Load the queries from settings
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs each time the screen enters composition. Saved queries are
        // pulled from the login model's general settings only when the list exists and is empty,
        // so a list that is already loaded is not reloaded. A null list compares unequal to 0 and
        // is not loaded either.
        println("Do once::query: ")
        if(savedQueries?.length() == 0)
            queryModel.loadQueriesFromSettings(loginViewModel.generalSettings)
    }

    // Data source field pressed
    LaunchedEffect(isPressed) {
        // The effect restarts on every press state change but acts only on the change to pressed.
        // Releasing the field does not close the sheet.
        if(isPressed) {
            queryModel.updateShowDsSheet(true)
        }
    }

    // Show data Sources Sheet
    val showDsSheet by queryModel.showDsSheet.collectAsState()

    // Show or hide the query editor
    val showHideQuery by queryModel.showHideQuery.collectAsState()

    // Show selected Queries Sheet
    val showSavedQueriesSheet by queryModel.showSavedQueriesSheet.collectAsState()

    // Saving state of the query
    val profileSavingState by loginViewModel.savingRecordState.collectAsState()

    // Data Source Sheet State
    val dsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Saved Query Sheet State
    val selectedQuerySheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Coroutine scope for the sheets
    val scope = rememberCoroutineScope()

    // Screen title
    Column(
        Modifier
            .fillMaxHeight(0.06f)
            .padding(start = 8.dp)
    ) {
        Text("Query", style = MaterialTheme.typography.headlineLarge)
    }

    // Main content
    Column(
        Modifier
            .fillMaxHeight(1f)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // This row takes a fifth of the main column's height for the data source field.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)
                .fillMaxHeight(0.2f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Data source field, pressing it opens the data source sheet
            Column(
                Modifier
                    .fillMaxHeight(1f)
                    .fillMaxWidth(1f)
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Shows the name of the model's current data source. The field is read-only and
                // ignores edits, so the name can change only through the data source sheet.
                TextField(
                    value = dataSource.name,
                    onValueChange = {
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    readOnly = true,
                    placeholder = { Text("Data source") },
                    trailingIcon = {
                        IconButton(onClick = {
                            queryModel.updateShowHideQuerySheet(showHideQuery != true)
                        }) {
                            // The editor below is drawn only when the flag is exactly false.
                            // Tapping the icon sets the flag to true from any other value and to
                            // false from true. Taking the flag from true to false makes the editor
                            // appear.
                            Icon(
                                imageVector = if (showHideQuery == true) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                                contentDescription = null
                            )
                        }
                    },
                    supportingText = { Text("Tap to select a data source") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {}),
                    singleLine = true,
                    interactionSource = interactionSource
                )
            }
        }


        // When the flag is true or null, the editor and both buttons are left out and the result
        // table moves up.
        if(showHideQuery == false) {
            Row(
                Modifier
                    .fillMaxHeight(.35f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {

                // Query editor
                Column(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(.85f)
                        .padding(0.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {

                    Row(
                        Modifier
                            .height(180.dp) // Limit the height of the input field
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {

                        // Each keystroke goes straight to the model, so the field always shows the
                        // model's query and not local state.
                        OutlinedTextField(
                            value = query.toString(),
                            onValueChange = {
                                queryModel.updateQuery(it)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .focusRequester(focusRequester),
                            placeholder = { Text("Query") },
                            trailingIcon = {
                                IconButton(onClick = {
                                    queryModel.updateShowSavedQuerySheet(true)
                                }) {
                                    Icon(
                                        imageVector = Icons.Default.List,
                                        contentDescription = "Saved queries"
                                    )
                                }
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { }),
                            singleLine = false
                        )

                    }
                }

                // Run query button
                Column(
                    modifier = Modifier
                        .padding(top = 90.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // Both buttons need a non-empty query and a selected source name. For example,
                    // with the query text "select" and no source chosen (an empty name), both stay
                    // disabled.
                    val enabled = query.length != 0 && dataSource.name.length != 0
                    // The in-progress state and the empty error are set before getQuery so the
                    // spinner shows at once and a failure message from an earlier run disappears.
                    OutlinedIconButton(onClick = {
                        queryModel.updateGetState(GetDataState.INPROGRESS)
                        queryModel.updateErrorMessage("")
                        queryModel.getQuery(appViewModel.accessToken, query)
                        keyboardController?.hide()
                    }, enabled = enabled, border = BorderStroke(1.dp, Color.White)) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = "Run query"
                        )
                    }
                    // Saves the query and its source to the profile, over the picked saved query or as a new one.
                    OutlinedIconButton(onClick = {
                        updateGeneralSettings(loginViewModel, queryModel.setNewGeneralSettingsQueries(loginViewModel, dataSource.name, dataSource.destination, query, true), tel, appViewModel)
                    }, enabled = enabled, border = BorderStroke(1.dp, Color.White)) {
                        Icon(imageVector = Icons.Default.Done, contentDescription = "Save query")
                    }
                }
            }
        }

        // Show spinner to the user if currently loading
        if(loadingState == GetDataState.INPROGRESS) {
            // Shows the centered progress indicator
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Shown for as long as the model's get state stays INPROGRESS.
                CircularProgressIndicator(
                    modifier = Modifier.width(64.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
            }
        }

        // The toast stays one-shot only while the saving state stays OK. If the state moves away
        // and back to OK, this branch re-enters composition and the toast shows again.
        if(profileSavingState == SaveState.OK) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Once each time the save succeeds, not on every recomposition.
                LaunchedEffect(Unit) { Toast.makeText(context, "Saved Query!", Toast.LENGTH_LONG).show() }
            }
        }

        // Show the error message if loading failed
        if(loadingState == GetDataState.FAILED) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // If the error flow holds null, Kotlin's toString renders it as the text "null".
                Text(text = errorMessage.toString(), Modifier.padding(top=16.dp), color = MaterialTheme.colorScheme.error)
            }
        }

        // The result table fills whatever height remains below the field, the editor and any
        // status line.
        Row(
            Modifier
                .fillMaxHeight(1f)
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            Column(
                Modifier
                    .fillMaxSize()
                    .padding(0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // TableContent collects the table flows itself, so new results redraw only through
                // the model.
                Row(Modifier.fillMaxHeight()) {
                    // Get table content
                    TableContent(queryModel = queryModel)
                }
            }
        }
    }


    // The sheet is composed only while the flag is exactly true. A swipe or outside-tap dismissal
    // clears the flag through onDismissRequest.
    if(showSavedQueriesSheet == true) {
        ModalBottomSheet(onDismissRequest = { queryModel.updateShowSavedQuerySheet(false)
        },
            modifier = Modifier
                .fillMaxHeight(1f)
                .padding(top = 64.dp),
            sheetState = selectedQuerySheetState,

            ) {

            // Title of sheet
            Row(modifier = Modifier.fillMaxHeight(.07f).fillMaxWidth(), verticalAlignment = Alignment.Top) {

                Column(
                    Modifier.fillMaxWidth(.12f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The back button first plays the hide animation. The flag is cleared only
                    // after that coroutine completes and the sheet reports it is no longer
                    // visible, so the sheet is not removed from composition mid-animation.
                    IconButton(onClick = {
                        scope.launch { selectedQuerySheetState.hide() }.invokeOnCompletion {
                            if (!selectedQuerySheetState.isVisible) {
                                queryModel.updateShowSavedQuerySheet(false)
                            }
                        }
                    }) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = null
                        )
                    }
                }

                // Subtitle
                Column(
                    modifier = Modifier.fillMaxWidth(.75f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Select a previously saved query", modifier = Modifier.padding(top=12.dp))
                }
            }

            Row(Modifier.fillMaxHeight(1f).fillMaxWidth()) {
                // The loop below runs inside the LazyColumn builder and adds one lazy item per
                // saved query that can be read.
                LazyColumn {

                    // Get the list of saved queries
                    savedQueries?.let {
                        // The loop covers indices 0 through length minus 1. An empty list adds no
                        // items.
                        for (i in 0..< it.length()) {

                            try {

                                // If an entry cannot be read as an object, the catch below skips
                                // it and the loop moves to the next index.
                                val obj = it.getJSONObject(i)

                                // Build the list of items
                                if (dataSources != null) {
                                    // Items are added only when the data source list is loaded,
                                    // because each row resolves its destination against that list.
                                    item {
                                        // Selecting a saved query loads it into the editor
                                        QuerySavedQueryListItem(obj.getString("query"), obj.getString("destination"), queryModel, dataSources!!, obj.getString("id"), loginViewModel, appViewModel)
                                    }
                                }
                            } catch(e: Exception) {
                                // Ignore
                            }
                        }
                    }
                }
            }
        }
    }


    // Data Sources Sheet
    if(showDsSheet == true) {
        // Built the same way as the saved-query sheet, but driven by the model's showDsSheet flag.
        ModalBottomSheet(onDismissRequest = { queryModel.updateShowDsSheet(false)
        },
            modifier = Modifier
                .fillMaxHeight(1f)
                .padding(top = 64.dp),
            sheetState = dsSheetState,

            ) {

            // Title of sheet
            Row(modifier = Modifier.fillMaxHeight(.07f).fillMaxWidth(), verticalAlignment = Alignment.Top) {

                Column(
                    Modifier.fillMaxWidth(.12f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The flag is cleared only after the hide animation completes, the same as the
                    // saved-query sheet's back button.
                    IconButton(onClick = {
                        scope.launch { dsSheetState.hide() }.invokeOnCompletion {
                            if (!dsSheetState.isVisible) {
                                queryModel.updateShowDsSheet(false)
                            }
                        }
                    }) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = null
                        )
                    }
                }

                // Subtitle
                Column(
                    modifier = Modifier.fillMaxWidth(.75f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Select a data source for the query", modifier = Modifier.padding(top=12.dp))
                }
            }

            Row(Modifier.fillMaxHeight(1f).fillMaxWidth()) {
                LazyColumn {

                    // Get the list of data sources
                    dataSources?.let {
                        // Walks every data source entry and lists only those that pass the type
                        // check below.
                        for (i in 0..< it.length()) {

                            val obj = it.getJSONObject(i)

                            try {

                                // Only sources whose dataSourceTypeId is 1 are offered. If reading
                                // the id throws, that entry is left out.
                                if (obj.getInt("dataSourceTypeId") == 1) {

                                    // Build the list of items
                                    item {
                                        // Each matching JSON entry is turned into a DataSource
                                        // before it is handed to the row.
                                        QueryDataSourceListItem(Utils.createDsObjectfromJson(obj), queryModel)
                                    }
                                }
                            } catch(e: Exception) {
                                // Ignore
                            }
                        }
                    }
                }
            }
        }
    }
}

// One entry in the data source list; tapping it selects the source and closes the sheet.
@Composable fun QueryDataSourceListItem(ds: DataSource, queryModel: QueryModel) {
    // Vertical padding spaces the rows apart. The row itself fills the width so the whole line can
    // be tapped.
    Box(
        modifier = Modifier
            .padding(vertical = 8.dp, horizontal = 0.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
    // The source is stored before the sheet flag is cleared. Clearing the flag removes the sheet
    // from composition directly and skips the hide animation used by the back button.
    Row(modifier = Modifier.clickable {
        queryModel.updateDataSource(ds)
        queryModel.updateShowDsSheet(false)
    }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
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

// Draws one saved-query row: a tappable row with the query text and a
// button that runs the saved query.
@Composable
fun QuerySavedQueryListItem(query: String, destination: String, queryModel: QueryModel, dataSources: JSONArray, id:String, loginViewModel: LoginViewModel, appViewModel: AppViewModel)
{
    // The run button first selects this row's source, then runs the saved query on it.
    val dataSourceSelected by queryModel.dataSource.collectAsState()
    // The phone number is passed to runAction together with the source collected above.
    val tel by loginViewModel.telephone.collectAsState()

    Box (modifier = Modifier
        .padding(horizontal = 0.dp, vertical = 8.dp)
        .fillMaxWidth(),
        contentAlignment = Alignment.TopStart)
    {
        // Tapping the row loads the query without running it. The source is looked up by the saved
        // destination and stored, the sheet is closed, and the query text and its id are put into
        // the model. Saving from the editor can then refer to the picked id.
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
                    // The query text takes 80 percent of the row's inner width. The run button's
                    // column gets the rest.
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
                    // Holds the button that runs this saved query directly.
                    Column(modifier = Modifier
                        .padding(4.dp, 4.dp, 4.dp, 4.dp)
                        .fillMaxWidth()
                        .align(alignment = Alignment.CenterVertically),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ){
                        // The model's source is set to this row's destination before runAction.
                        // The url, dsValues and targetDS arguments are built from
                        // dataSourceSelected as it was collected at the last recomposition. The
                        // concatenated action string equals "run_saved_query", which is the only
                        // value runAction acts on. After the call the sheet is closed through its
                        // flag.
                        IconButton(onClick = {
                            queryModel.updateDataSource(Utils.createDsObjectfromJson(Utils.getDataSourceDetailsByDestination(dataSources, destination)))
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

/**
 * Builds a fixed 100-row table of index and label pairs from local data, with no link to the
 * model.
 */
@Composable
fun TableScreen() {
    // Sample data
    val tableData = List(100) { Pair(it, "Item $it") }

    // Column weights
    val column1Weight = 0.3f
    // Inside a Row, weights split the space in proportion, so each data row gives 30 percent to
    // the index cell and 70 percent to the label. The header row has one weighted cell, which
    // therefore takes the whole width.
    val column2Weight = 0.7f

    // Padding is applied after fillMaxSize, so the rows sit 16dp inside the full area.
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
                // The destructured pair gives the index as an Int, so it is turned into text for
                // the cell.
                TableCell(id.toString(), column1Weight)
                TableCell(text, column2Weight)
            }
        }
    }
}


/**
 * A RowScope extension so weight can be used. The border is applied before the padding, so the 8dp
 * padding falls inside the drawn border.
 */
@Composable
fun RowScope.TableCell(text: String, weight: Float) {
    Text(
            text = text,
            modifier = Modifier
                    .border(1.dp, Color.Black)
                    .weight(weight)
                    .padding(8.dp)
    )
}

/**
 * Draws the result set column by column. Each heading gets its own Column that holds the heading
 * and then that key's value from every row. For example, headings ["id","name"] and rows
 * [{"id":1,"name":"a"}] give one column "id" over "1" and one column "name" over "a".
 */
@Composable
fun TableContent(queryModel: QueryModel) {
    val scrollStateHorizontal = rememberScrollState()
    val scrollStateVertical = rememberScrollState()
    val headings = queryModel.tableHeadings.collectAsState().value
    val rows = queryModel.tableRows.collectAsState().value
    // Prints the headings to standard output on every recomposition.
    System.out.print(headings)
    Row(
            modifier =
                    Modifier.fillMaxSize()
                            .verticalScroll(scrollStateVertical)
                            .horizontalScroll(scrollStateHorizontal),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
    ) {
        // Nothing is drawn when there are no headings or the rows are null. With headings present
        // and zero rows, only the heading cells appear.
        if (headings != null && headings.length() > 0)
            if (rows != null) for (i in 0 until headings.length()) {
                // The surrounding Row scrolls both ways, so wide or long results can be panned
                // instead of clipped.
                Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                ) {
                    // colName is the key each row is looked up by. If reading it throws, the key
                    // becomes an empty string.
                    val colName = try { headings.getString(i) } catch (e: Exception) {""}
                    val heading = headings.getString(i)
                    ColHeading(heading)
                    // This inner index shadows the heading index. From here on, i counts rows.
                    for (i in 0 until rows.length()) {
                        // A row that cannot be read becomes an empty object, so every column still
                        // gets one cell per row.
                        val row = try {rows.getJSONObject(i)} catch (e:Exception) { JSONObject() }
                        Item(colName, row)
                    }
                }
                }
    }
}

// Shows a row value as text; each typed getter that succeeds overrides the previous result.
@Composable
fun Item(colName: String, row: JSONObject) {
    // s keeps the last successful read, so the getters run from most general to most specific. If
    // none of them succeeds, the cell is empty.
    var s = ""
    // The string read runs first, so any later typed read that succeeds replaces its text.
    try {
        s = row.getString(colName)
    }
    catch(e: Exception) {

    }

    // When the value can be read as a boolean, it is shown as "true" or "false".
    try {
        val b = row.getBoolean(colName)
        s = b.toString()
    }
    catch(e: Exception) {

    }

    // An integer read replaces any earlier text with its decimal form.
    try {
        val i = row.getInt(colName)
        s = i.toString()
    }
    catch(e: Exception) {

    }

    // When both the double and the long reads succeed, the long runs last. A value of 5 then shows
    // as "5" instead of "5.0".
    try {
        val d = row.getDouble(colName)
        s = d.toString()
    }
    catch(e: Exception) {

    }
    // The long read comes last, so it wins whenever it succeeds.
    try {
        val l = row.getLong(colName)
        s = l.toString()
    }
    catch(e: Exception) {

    }
    // Cells use the same 5dp padding, white color and escapeFormatName pass as ColHeading, so
    // values line up with their heading.
    Text(Utils.escapeFormatName(s), Modifier.padding(5.dp), color = Color.White)
}

/**
 * Draws one column heading after passing it through Utils.escapeFormatName.
 */
@Composable
fun ColHeading(text: String) {

    Text(Utils.escapeFormatName(text), Modifier.padding(5.dp), color = Color.White)


}
/**
 * A bottom sheet with no content whose only action is calling onDismiss on a dismiss request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomSheet(onDismiss: () -> Unit) {
    // skipPartiallyExpanded makes expand go straight to full height with no half-open stop.
    var bottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    // Asks the state to expand once, when this function enters composition.
    LaunchedEffect(Unit) {
        bottomSheetState.expand()
    }
    // The sheet is composed only while the state reports it as visible.
    if (bottomSheetState.isVisible) {
        // Swipe and outside-tap dismissals are passed on to the caller, which decides whether the
        // sheet stays composed.
        ModalBottomSheet(
            onDismissRequest = { onDismiss() },
            sheetState = bottomSheetState,
            dragHandle = {
                Box(
                    modifier = Modifier
                        .height(36.dp)
                        .padding(
                            top = 5.dp,
                            start = 50.dp,
                            end = 50.dp
                        ),
                ) {
                    // Replaces the default drag handle with a 2dp black line, inset 50dp from each
                    // side.
                    Spacer(modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(Color.Black))
                }
            }
        ) {

        }
    }
}

// Runs an action of the query screen; "run_saved_query" runs the saved query with savedQueryId.
fun runAction(
    viewModel: QueryModel, phoneNumber: String, url: String, dsValues: String, targetDS: String, whatAction: String,
    itemLabel: String, queryToRun: String, queryToSaveTitle: String, queryToSave: String, savedQueryId: String,
    errorMsg: String, appViewModel: AppViewModel
) {
    // Any action other than "run_saved_query" returns at once without touching the model.
    if (whatAction != "run_saved_query") return
    // Reads the current list value directly instead of collecting it, so the list at the moment of
    // the click is used.
    val savedQueries = viewModel.savedQueries.value
    // There is no break, so every entry whose id matches is run. Two entries with the same id
    // would start getQuery twice, and the editor would end with the later one's text.
    for (i in 0 until savedQueries.length()) {
        val savedQuery = savedQueries.getJSONObject(i)
        // Entries with a different id are skipped. If no id matches, the model's state stays as it
        // was.
        if (savedQuery.getString("id") != savedQueryId) continue
        // The id and the query text go to the model first, so the editor shows what is being run.
        viewModel.updateSelectedQueryId(savedQueryId)
        viewModel.updateQuery(savedQuery.getString("query"))
        viewModel.updateGetState(GetDataState.INPROGRESS)
        viewModel.updateErrorMessage("")
        // The same order as the run button: the state is set to in progress and the error cleared
        // before getQuery is called with the saved query text.
        viewModel.getQuery(appViewModel.accessToken, savedQuery.getString("query"))
    }
}
