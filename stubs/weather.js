// Stand-in for the weather provider behind /connector/weather (not the real provider): builds an
// OpenWeather-shaped current-weather report whose values are computed from the coordinates and
// units (same place and units give the same values); dt, sunrise and sunset follow the clock.
'use strict';

const rad = (d) => (d * Math.PI) / 180;
const round = (v, places) => Math.round(v * 10 ** places) / 10 ** places;

// Conditions by how damp and cloudy the place comes out: [id, main, description, icon].
const CONDITIONS = [
  [800, 'Clear', 'clear sky', '01'],
  [802, 'Clouds', 'scattered clouds', '03'],
  [803, 'Clouds', 'broken clouds', '04'],
  [804, 'Clouds', 'overcast clouds', '04'],
  [500, 'Rain', 'light rain', '10'],
  [502, 'Rain', 'heavy intensity rain', '10'],
  [701, 'Mist', 'mist', '50'],
  [741, 'Fog', 'fog', '50'],
];

// Approximate sunrise/sunset (UTC seconds) for today's date at the place.
function sunTimes(lat, lon, now) {
  const midnight = Date.UTC(now.getUTCFullYear(), now.getUTCMonth(), now.getUTCDate()) / 1000;
  const dayOfYear = Math.floor((midnight * 1000 - Date.UTC(now.getUTCFullYear(), 0, 0)) / 86400000);
  const decl = -23.44 * Math.cos(rad((360 / 365) * (dayOfYear + 10)));
  const cosH = (Math.sin(rad(-0.833)) - Math.sin(rad(lat)) * Math.sin(rad(decl)))
    / (Math.cos(rad(lat)) * Math.cos(rad(decl)));
  const halfDayHours = cosH >= 1 ? 0 : cosH <= -1 ? 12 : (Math.acos(cosH) * 180) / Math.PI / 15;
  const noon = midnight + (12 - lon / 15) * 3600;
  return { sunrise: Math.round(noon - halfDayHours * 3600), sunset: Math.round(noon + halfDayHours * 3600) };
}

function nearestPlace(lat, lon, places) {
  let best = null;
  for (const p of places || []) {
    const d = Math.hypot(p.lat - lat, (p.lon - lon) * Math.cos(rad(lat)));
    if (d <= 0.75 && (!best || d < best.d)) best = { ...p, d };
  }
  return best;
}

function weatherReport(lat, lon, units, places) {
  const unit = units === 'metric' || units === 'imperial' ? units : 'standard';
  const tempC = 28 - 0.5 * Math.abs(lat) + 3 * Math.sin(rad(lon * 2));
  const spread = 1.5 + (Math.abs(Math.round(lat * 10)) % 25) / 10;
  const humidity = 35 + Math.round(Math.abs(Math.sin(rad(lat * 3 + lon))) * 60);
  const pressure = 995 + Math.round(Math.abs(Math.cos(rad(lat + lon * 2))) * 35);
  const windMs = 1 + Math.abs(Math.sin(rad(lat * lon))) * 9;
  const windDeg = Math.round((((lon * 3 + lat * 5) % 360) + 360) % 360);
  const clouds = Math.round(Math.abs(Math.cos(rad(lat * 2 - lon))) * 100);
  const damp = humidity / 100 + clouds / 200;
  const index = Math.min(CONDITIONS.length - 1, Math.max(0, Math.floor((damp - 0.35) / 0.15)));
  const [id, main, description, icon] = CONDITIONS[index];

  const toUnit = (c) => (unit === 'metric' ? c : unit === 'imperial' ? c * 9 / 5 + 32 : c + 273.15);
  const speed = unit === 'imperial' ? windMs * 2.23694 : windMs;
  const now = new Date();
  const { sunrise, sunset } = sunTimes(lat, lon, now);
  const place = nearestPlace(lat, lon, places);
  const dt = Math.floor(now.getTime() / 1000);
  const night = dt < sunrise || dt > sunset;

  return {
    coord: { lon: round(lon, 4), lat: round(lat, 4) },
    weather: [{ id, main, description, icon: icon + (night ? 'n' : 'd') }],
    base: 'stations',
    main: {
      temp: round(toUnit(tempC), 2),
      feels_like: round(toUnit(tempC - windMs * 0.4), 2),
      temp_min: round(toUnit(tempC - spread), 2),
      temp_max: round(toUnit(tempC + spread), 2),
      pressure,
      humidity,
    },
    visibility: humidity >= 90 ? 3000 : humidity >= 80 ? 7000 : 10000,
    wind: { speed: round(speed, 2), deg: windDeg },
    clouds: { all: clouds },
    dt,
    sys: { country: place ? place.country : '', sunrise, sunset },
    timezone: Math.round(lon / 15) * 3600,
    id: Math.abs(Math.round(lat * 1000) * 7919 + Math.round(lon * 1000)) % 10000000,
    name: place ? place.name : '',
    cod: 200,
  };
}

module.exports = { weatherReport };
