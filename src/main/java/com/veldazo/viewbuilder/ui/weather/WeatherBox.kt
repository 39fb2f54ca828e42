/*
 * Renders the current weather in Jetpack Compose from the flow returned by
 * WeatherViewModel.getCurrentWeather(). WeatherBox collects that flow and turns each field into a
 * display string, using an empty string when the field is absent. It reads the "units" key from
 * loginViewModel.generalSettings and lays out one row: city and country, an icon picked by
 * GetWeatherIcon from the description and isSunDown, the temperature with a superscript unit
 * letter from getWeatherUnits, and humidity. If extracting the fields throws, it shows a toast
 * instead of the row. WeatherCard is a larger, self-contained card view of the same flow.
 */
package com.veldazo.viewbuilder.ui.weather

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldazo.viewbuilder.R
import com.veldazo.viewbuilder.model.AppViewModel
import com.veldazo.viewbuilder.model.login.LoginViewModel
import com.veldazo.viewbuilder.model.weather.WeatherViewModel
import java.util.Calendar
import java.util.Date

@Composable
fun WeatherBox(
    modifier: Modifier = Modifier,
    weatherViewModel: WeatherViewModel,
    appViewModel: AppViewModel,
    loginViewModel: LoginViewModel
)
{
    // collectAsState(null) yields null until the flow first emits, so on the first frame every
    // field below resolves to "" and the icon falls back to the faded "na" image.
    val currentWeather = weatherViewModel.getCurrentWeather().collectAsState(null)
    var weatherDescription = ""
    var weatherTemperature = ""
    var weatherMain = ""
    var city = ""
    var country = ""
    var humidity = ""
    var units =""
    // With no weather yet, sunset is null and isSunDown returns false, so any day/night choice
    // starts on the day image.
    val isSunDown: Boolean = isSunDown(currentWeather.value?.sunset)
    var errorOccured = false

    // When the key is absent, units stays "" and getWeatherUnits returns "", so no unit letter is
    // drawn after the temperature.
    if(loginViewModel.generalSettings.has("units")) {
        units = loginViewModel.generalSettings.getString("units")
    }

    // A throw anywhere in this block, for instance from get(0) when weathers is an empty list,
    // skips the remaining fields and sends rendering to the toast branch.
    try {
        // The degree sign and a trailing space are attached here so the unit letter can follow as
        // a separate span. For example, 12.5 becomes "12.5° " and later "12.5° C". A null
        // temperature gives "", but the unit letter is still appended.
        weatherTemperature = if (currentWeather.value?.weatherTemperature != null) {
            currentWeather.value?.weatherTemperature.toString() + "° "
        } else {
            ""
        }
        // Only the first entry of weathers is read. Its description is the exact key
        // GetWeatherIcon matches against.
        weatherDescription = if (currentWeather.value?.weathers?.get(0)?.weatherDescription != null) {
            (currentWeather.value?.weathers?.get(0)?.weatherDescription).toString()
        } else {
            ""
        }
        weatherMain = if (currentWeather.value?.weathers?.get(0)?.weatherMain != null) {
            (currentWeather.value?.weathers?.get(0)?.weatherMain).toString()
        } else {
            ""
        }
        humidity = if (currentWeather.value?.weatherHumidity != null) {
            (currentWeather.value?.weatherHumidity).toString()
        } else {
            ""
        }
        city = if (currentWeather.value?.location != null) {
            (currentWeather.value?.location).toString()
        } else {
            ""
        }
        country = if (currentWeather.value?.country != null) {
            (currentWeather.value?.country).toString()
        } else {
            ""
        }
    } catch (e: Exception){
        errorOccured = true
    }


    // Success path. The row is drawn even when every string is empty, such as before the first
    // emission.
    if(!errorOccured) {
        // Raises the unit letter above the baseline at a smaller size than the digits, so "C" or
        // "F" reads as a superscript.
        val superscriptStyle = SpanStyle(
            fontSize = 16.sp,
            baselineShift = BaselineShift(0.2f)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In a Row, each child without a weight is offered only the width still remaining, so
            // these fractions compound. On a 400dp row, this column takes 160dp, the icon column
            // 0.25 of 240 = 60dp, the temperature column 0.5 of 180 = 90dp, and humidity the last
            // 90dp.
            Column(
                modifier = modifier
                    .fillMaxWidth(0.4f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    modifier = modifier
                        .align(Alignment.Start),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // City and country are joined only when the city is present. A missing country
                    // still yields a trailing comma, for example "Paris, ".
                    val cityText = if(city.isNotEmpty()){
                        "$city, $country"
                    } else {
                        ""
                    }
                    Text(
                        modifier = Modifier
                            .padding(top=0.dp),
                        text = cityText,
                        fontSize = 16.sp,
                        fontStyle = FontStyle.Normal,
                        textAlign = TextAlign.Left
                    )
                }
            }

            Column(
                modifier = modifier
                    .fillMaxWidth(0.25f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Icon choice depends on both the exact description text and whether the
                    // current time is past sunset.
                    GetWeatherIcon(modifier, isSunDown, weatherDescription)

                }
            }

            Column(
                modifier = modifier
                    .fillMaxWidth(0.5f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Bottom
            ) {
                Row(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(

                        text = buildAnnotatedString {
                            append(weatherTemperature)
                            withStyle(style = superscriptStyle) {
                                // An unrecognised or empty units value appends an empty styled
                                // span, leaving only the "° " from the temperature string.
                                append(getWeatherUnits(units))
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth(1f)
                            .padding(end = 0.dp),
                        textAlign = TextAlign.Left
                    )
                }
            }


            Column(
                modifier = modifier
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The humidity icon and value are shown only when humidity was present. A value of
                // 82 renders as "82%".
                if (humidity.isNotEmpty()) {

                    Row(
                        modifier = modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The image width is 0.3 of the humidity column, which is itself whatever
                        // width the earlier columns left over.
                        Image(
                            modifier = modifier
                                .padding(start = 6.dp)
                                .fillMaxWidth(0.3f),
                            painter = painterResource(id = R.drawable.humiditygrey),
                            contentDescription = "na",
                        )
                        Text(
                            modifier = Modifier
                                .padding(top = 0.dp),
                            text = humidity + "%",
                            fontSize = 13.sp,
                            fontStyle = FontStyle.Normal,
                            fontWeight = FontWeight.Light,
                            textAlign = TextAlign.Left
                        )
                    }
                }
            }


        }
    } else {
        // LocalContext must be read during composition, because the coroutine inside
        // LaunchedEffect cannot read composition locals.
        val context = LocalContext.current
        // On failure no weather layout is drawn; the toast, once per failing report and not on
        // each recomposition, is the only output of this branch.
        LaunchedEffect(currentWeather.value) {
            Toast.makeText(context, "Unable to load weather data", Toast.LENGTH_SHORT).show()
        }
    }

}

/**
 * Maps a weather description to a drawable. Matching is exact and case-sensitive, so "Clear sky"
 * or an empty string falls through to the faded "na" image. isSunDown only changes the image for
 * clear sky and the four cloud cases; the rain, fog, haze and mist images are the same by day and
 * night.
 */
@Composable
fun GetWeatherIcon(modifier: Modifier = Modifier,isSunDown: Boolean,description: String) {
    when(description){
        "clear sky" -> {
            // Clear sky swaps between the night and day drawables based on the sunset check.
            var imageReference =
                if (isSunDown) {
                    painterResource(id = R.drawable.night)
                } else {
                    painterResource(id = R.drawable.day)
                }

            Image(
                painter = imageReference,
                contentDescription = "day",
            )
        }
        "overcast clouds" -> {

            // Overcast and broken clouds share the same pair of images: cloudy by day,
            // cloudy_night_1 after sunset.
            var imageReference =
                if(isSunDown){
                    painterResource(id = R.drawable.cloudy_night_1)
                } else {
                    painterResource(id = R.drawable.cloudy)
                }
            Image(
                painter = imageReference,
                contentDescription = "day",
            )
        }
        "broken clouds" -> {
            var imageReference =
                if(isSunDown){
                    painterResource(id = R.drawable.cloudy_night_1)
                } else {
                    painterResource(id = R.drawable.cloudy)
                }
            Image(
                painter = imageReference,
                contentDescription = "day",
            )
        }
        "light rain" -> {

            // Each rain strength maps to a fixed drawable. Shower rain and moderate rain both use
            // rainy_4.
            Image(
                painter = painterResource(id = R.drawable.rainy_5),

                contentDescription = "day",
            )
        }
        "fog" -> {
            Image(
                painter = painterResource(id = R.drawable.fog),
                contentDescription = "day",
            )
        }
        "haze"-> {

            Image(
                painter = painterResource(id = R.drawable.haze),
                contentDescription = "day",
            )
        }
        "mist" -> {
            Image(
                painter = painterResource(id = R.drawable.mist),
                contentDescription = "day",
            )
        }
        "heavy intensity rain" -> {
            Image(
                painter = painterResource(id = R.drawable.rainy_7),
                contentDescription = "day",
            )
        }
        "scattered clouds" -> {
            // Scattered and few clouds use the partly cloudy day image, unlike overcast and
            // broken, but share cloudy_night_1 at night.
            var imageReference =
                if(isSunDown){
                    painterResource(id = R.drawable.cloudy_night_1)
                } else {
                    painterResource(id = R.drawable.cloudy_day_2)
                }
            Image(
                painter = imageReference,
                contentDescription = "day",
            )
        }
        "shower rain" -> {
            Image(
                painter = painterResource(id = R.drawable.rainy_4),
                contentDescription = "day",
            )
        }
        "few clouds" -> {
            var imageReference =
                if(isSunDown){
                    painterResource(id = R.drawable.cloudy_night_1)
                } else {
                    painterResource(id = R.drawable.cloudy_day_2)
                }
            Image(
                painter = imageReference,
                contentDescription = "day",
            )
        }
        "moderate rain" -> {
            Image(
                painter = painterResource(id = R.drawable.rainy_4),
                contentDescription = "day",
            )
        }
        else -> {
            // The fallback covers every unmatched description. Its 0.2 alpha keeps the placeholder
            // faint.
            Image(
                painter = painterResource(id = R.drawable.na),
                contentDescription = "na",
                alpha = 0.2f
            )
        }
    }

}

/**
 * Card layout over the same weather flow. It does not read the units setting and has no try/catch
 * around field extraction. The city and wind speed texts are fixed strings, not values read from
 * the flow.
 */
@Composable
fun WeatherCard(
    modifier: Modifier = Modifier,
    weatherViewModel: WeatherViewModel
){
    val currentWeather = weatherViewModel.getCurrentWeather().collectAsState(null)
    var weatherDescription = ""
    var weatherTemperature = ""
    var weatherMain = ""
    var city = "London"
    var windSpeed = "11mph"
    // No trailing space is added here; the degree sign is appended at draw time instead. A null
    // temperature therefore renders as just "°".
    weatherTemperature = if(currentWeather.value?.weatherTemperature != null) {
        (currentWeather.value?.weatherTemperature).toString()
    } else {
        ""
    }
    weatherDescription = if(currentWeather.value?.weathers?.get(0)?.weatherDescription != null) {
        (currentWeather.value?.weathers?.get(0)?.weatherDescription).toString()
    } else {
        ""
    }
    weatherMain = if(currentWeather.value?.weathers?.get(0)?.weatherMain != null) {
        (currentWeather.value?.weathers?.get(0)?.weatherMain).toString()
    } else {
        ""
    }
    val isSunDown: Boolean = isSunDown(currentWeather.value?.sunset)

    // The card has a fixed 450dp height, so its content does not change the card's size.
    Card(
        modifier = modifier
            .padding(14.dp)
            .fillMaxWidth()
            .height(450.dp)
        ,
        shape = RoundedCornerShape(20.dp),
        elevation = CardDefaults.outlinedCardElevation(defaultElevation = 10.dp)
    ) {

        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {

            Text(

                modifier = Modifier
                    .padding(start = 13.dp),
                text = city,
                fontSize = 45.sp,
                fontStyle = FontStyle.Normal,
                fontWeight = FontWeight.ExtraBold,
            )


            // The temperature is drawn at the same 45sp extra-bold size as the city, directly
            // beneath it.
            Text(
                modifier = Modifier
                    .padding(start = 13.dp, bottom = 13.dp),
                text = weatherTemperature + "°",
                fontSize = 45.sp,
                fontStyle = FontStyle.Normal,
                fontWeight = FontWeight.ExtraBold,
            )

            Spacer(modifier = Modifier.height(3.dp))

            Text(
                modifier = Modifier
                    .padding(start = 13.dp),
                text = weatherDescription,
                fontSize = 13.sp,
                fontStyle = FontStyle.Normal,
                fontWeight = FontWeight.Light
            )

            // A half-dp spacer gives only a hairline gap between the description and wind speed
            // lines.
            Spacer(modifier = Modifier.height(.5.dp))

            Text(
                modifier = Modifier
                    .padding(start = 13.dp),
                text = windSpeed,
                fontSize = 13.sp,
                fontStyle = FontStyle.Normal,
                fontWeight = FontWeight.Light
            )

            // The 20dp padding applies on all sides, so the 0.3dp grey line is inset from the card
            // edges and has 20dp of space above and below it.
            Divider(
                modifier = Modifier
                    .padding(20.dp)
                    .fillMaxWidth()
                    .height(2.dp),
                thickness = 0.3.dp,
                color = Color.LightGray
            )


        }
    }
}

/**
 * Only sunset is checked. If sunset is today at 18:30, a call at 21:00 returns true, while calls
 * at 14:00 or 03:00 the same day return false and show the day image. Because the comparison uses
 * full Date instants, a sunset from an earlier day makes every later moment count as night.
 */
fun isSunDown(time: Date?): Boolean {

    // Compare the current moment with the sunset date; no sunset counts as daytime
    val currentTime = Calendar.getInstance()
    if (time != null && currentTime.time.after(time))
        return true

    return false

}

/**
 * Only the exact lower-case strings "metric" and "imperial" map to a letter. Any other value,
 * including "" and "Metric", returns an empty string.
 */
fun getWeatherUnits(units: String): String {
    if(units == "metric") {
        return "C"
    } else if (units == "imperial") {
        return "F"
    }
    return  ""
}
