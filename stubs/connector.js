// Stand-in for the connector API (/connector/*) the app calls on HostNameProvider.hostNameConnector
// (not the real service): access tokens, alarm subscriptions, a weather provider stand-in, and the
// proxy that relays Niagara requests to the in-memory stations of station.js.
'use strict';

const S = require('./state');
const { BqlError } = require('./station');
const { weatherReport } = require('./weather');

function ok(body) { return { status: 200, body }; }
function fail(error, message) { return { status: 200, body: { error, message } }; }

// Sends the alarm to every user subscribed to its class at that station, as the
// "insightsDataProvider" event AlarmsModel.updateAlarms parses. Returns the user ids reached.
function pushAlarm(state, io, station, alarm) {
  const ids = S.subscribers(state, station, alarm.alarmClass);
  for (const id of ids) {
    const account = S.findAccountById(state, id);
    const ds = account && account.dataSources.find(
      (d) => S.normDestination(d.destination) === S.normDestination(station.destination));
    const event = {
      message: 'AlarmUpdate',
      destination: ds ? ds.destination : station.destination,
      dataSourceName: ds ? ds.dataSourceName : station.name,
      responses: [station.alarmRow(alarm)],
    };
    io.to('user:' + id).emit('insightsDataProvider', event);
    console.log(`[push] insightsDataProvider to user ${id}: alarm ${alarm.uuid} ${alarm.ackState}/${alarm.sourceState}`);
  }
  return ids;
}

function parsePayload(payload) {
  if (payload == null || payload === '') return {};
  if (typeof payload === 'object') return payload;
  return JSON.parse(payload);
}

// One Niagara request against the station; returns its response object or throws BqlError.
function runRequest(state, io, ctx, r) {
  const { station, account, destination } = ctx;
  switch (r.message) {
    case 'Query': {
      const result = station.bql(r.query);
      return {
        message: 'Query', node: r.node || '', query: r.query,
        rows: result.rows,
        config: { columnNames: result.columnNames, destination },
      };
    }
    case 'QueryAlarms': {
      const result = station.queryAlarms(r.query);
      return {
        message: 'QueryAlarms', node: r.node || '', query: r.query,
        rows: result.rows,
        config: { columnNames: result.columnNames, destination, alarmClasses: result.alarmClasses },
      };
    }
    case 'SubscribeAlarm': {
      const cls = station.findClass(r.node);
      if (cls) S.subscribe(state, account.id, station.destination, cls.slotPath);
      const res = { message: 'SubscribeAlarm', node: r.node, destination, response: !!cls };
      if (cls) res.alarmClass = cls.name;
      else res.reason = `No alarm class at ${r.node}`;
      return res;
    }
    case 'Unsubscribe': {
      // The app may send every Unsubscribe through one station's credentials, so each request's
      // own destination (when given) says which subscription to drop.
      const target = r.destination || destination;
      const removed = S.unsubscribe(state, account.id, target, r.node);
      return { message: 'Unsubscribe', node: r.node, destination: target, response: removed };
    }
    case 'Update': {
      const ack = r.parameter && r.parameter.ackState;
      if (!ack || ack.value === undefined) throw new BqlError('Update supports only parameter.ackState');
      if (Number(ack.value) !== 0) throw new BqlError(`Unsupported ackState value ${ack.value} (0 acknowledges)`);
      const result = station.acknowledge(r.node, ctx.stationUser);
      if (!result) throw new BqlError(`No alarm with uuid ${r.node}`);
      if (result.changed) pushAlarm(state, io, station, result.alarm);
      const row = station.alarmRow(result.alarm);
      return {
        message: 'Update', node: r.node, destination, changed: result.changed,
        uuid: row.uuid, ackState: row.ackState, ackTime: row.ackTime, sourceState: row.sourceState, alarm: row,
      };
    }
    default:
      throw new BqlError(`Unsupported request message '${r.message}'`);
  }
}

function makeHandlers(io) {
  return {
    auth(state, req) {
      const account = S.findAccountByEmail(state, req.body.username);
      if (!account || account.password !== req.body.password || account.status !== 'active') {
        return { status: 401, body: { message: 'Invalid username or password' } };
      }
      const token = S.newToken();
      state.sessions.set(token, account.id);
      return ok({ message: 'ok', accessToken: token, id: account.id });
    },

    // Body: JSON array of { message: "SubscribeAlarm", node: "station:|slot:/...", destination, ... }.
    addSubscription(state, req) {
      if (!Array.isArray(req.body)) return { status: 400, body: { error: 'BadRequest', message: 'Expected a JSON array' } };
      let added = 0;
      for (const s of req.body) {
        if (s && s.message === 'SubscribeAlarm' && s.subscribe !== false && s.node && s.destination) {
          S.subscribe(state, req.account.id, s.destination, s.node);
          added++;
        }
      }
      return ok({ ok: true, added });
    },

    // Body: JSON array of { message: "Unsubscribe", node, destination }.
    removeSubscription(state, req) {
      if (!Array.isArray(req.body)) return { status: 400, body: { error: 'BadRequest', message: 'Expected a JSON array' } };
      let removed = 0;
      for (const s of req.body) {
        if (s && s.node && s.destination && S.unsubscribe(state, req.account.id, s.destination, s.node)) removed++;
      }
      return ok({ ok: true, removed });
    },

    weather(state, req) {
      const b = req.body;
      if (!b.apiKey || !state.weather.apiKeys.includes(b.apiKey)) {
        return { status: 401, body: { cod: 401, message: 'Invalid API key.' } };
      }
      const lat = Number(b.latitude);
      const lon = Number(b.longitude);
      if (b.latitude === undefined || isNaN(lat) || lat < -90 || lat > 90) return { status: 400, body: { cod: '400', message: 'wrong latitude' } };
      if (b.longitude === undefined || isNaN(lon) || lon < -180 || lon > 180) return { status: 400, body: { cod: '400', message: 'wrong longitude' } };
      return ok(weatherReport(lat, lon, b.units, state.weather.places));
    },

    // Body: { destination: { destination, username, password, authenticationType, ... },
    //         payload: "<JSON text with requests: [...]>" }.
    proxy(state, req) {
      const dest = req.body.destination;
      if (!dest || typeof dest !== 'object' || !dest.destination) return fail('BadRequest', 'The proxy request has no destination');
      let payload;
      try {
        payload = parsePayload(req.body.payload);
      } catch (e) {
        return fail('BadRequest', 'The payload is not valid JSON');
      }
      const station = state.stations.get(S.normDestination(dest.destination));
      if (!station) return fail('StationUnreachable', `Could not connect to ${dest.destination}`);
      const typeId = Number(dest.dataSourceTypeId);
      if (typeId > 1) return fail('UnsupportedDataSource', `Data source type ${typeId} is not a Niagara station`);
      const loginError = station.checkLogin(dest.username, dest.password, dest.authenticationType);
      if (loginError) return fail('AuthenticationFailed', loginError);
      const ctx = { station, account: req.account, destination: dest.destination, stationUser: dest.username };
      const requests = Array.isArray(payload.requests) ? payload.requests : [];
      const responses = [];
      for (let i = 0; i < requests.length; i++) {
        try {
          responses.push(runRequest(state, io, ctx, requests[i] || {}));
        } catch (e) {
          if (!(e instanceof BqlError)) throw e;
          return { status: 200, body: { error: 'RequestFailed', message: e.message, failedRequest: i } };
        }
      }
      return ok({ destination: dest.destination, responses });
    },
  };
}

const AUTH_REQUIRED = new Set(['addSubscription', 'removeSubscription', 'weather', 'proxy']);

module.exports = { makeHandlers, pushAlarm, AUTH_REQUIRED };
