// Stand-in server for the app's tests (not the real services): the web API (/api/*), the connector
// API (/connector/*) with its proxy to in-memory Niagara stations, and socket.io push on path
// /connector.io, all on one port of 127.0.0.1. Stub-only endpoints under /stub/* let tests read
// the outbox, raise alarms at a station, change a station password or an account's general settings
// and reset the state.
//
//   node stubs/server.js --port 8099 [--seed stubs/seed.json]
'use strict';

const http = require('http');
const path = require('path');
const { URL } = require('url');
const { Server } = require('socket.io');

const S = require('./state');
const web = require('./web');
const connector = require('./connector');

function arg(name, fallback) {
  const argv = process.argv.slice(2);
  for (let i = 0; i < argv.length; i++) {
    if (argv[i] === `--${name}`) return argv[i + 1];
    if (argv[i].startsWith(`--${name}=`)) return argv[i].slice(name.length + 3);
  }
  return fallback;
}

const port = Number(arg('port', '8099'));
if (!Number.isInteger(port) || port < 0 || port > 65535) {
  console.error('usage: node server.js --port <n> [--seed <file>]');
  process.exit(2);
}
const seedPath = path.resolve(arg('seed', path.join(__dirname, 'seed.json')));

let state = S.loadState(seedPath);
const server = http.createServer(handle);
const io = new Server(server, { path: '/connector.io', serveClient: false });
const connectorHandlers = connector.makeHandlers(io);

// The app connects with query id=<userId> and listens for "insightsDataProvider".
io.on('connection', (socket) => {
  const id = String(socket.handshake.query.id || '');
  if (id) socket.join('user:' + id);
  console.log(`[socket] connected ${socket.id} user=${id || '(none)'}`);
  socket.on('disconnect', () => console.log(`[socket] disconnected ${socket.id}`));
});

// Stub-only endpoints for tests.
const stubHandlers = {
  'GET outbox'(req) {
    const to = String(req.query.get('to') || '').toLowerCase();
    const messages = state.outbox.filter((m) => !to
      || String(m.to).toLowerCase() === to || String(m.email).toLowerCase() === to);
    return { status: 200, body: { messages } };
  },
  // { destination, alarmClass (name or slot path), message?, source?, sourceName?, priority?, sourceState? }
  'POST raiseAlarm'(req) {
    const station = state.stations.get(S.normDestination(req.body.destination));
    if (!station) return { status: 404, body: { error: 'NotFound', message: `No station at ${req.body.destination}` } };
    const alarm = station.raise(req.body);
    if (!alarm) return { status: 404, body: { error: 'NotFound', message: `No alarm class ${req.body.alarmClass} at ${station.name}` } };
    const notified = connector.pushAlarm(state, io, station, alarm);
    return { status: 200, body: { ok: true, alarm: station.alarmRow(alarm), notified } };
  },
  // { destination, uuid }: the alarm's source goes back to normal.
  'POST returnToNormal'(req) {
    const station = state.stations.get(S.normDestination(req.body.destination));
    const alarm = station && station.returnToNormal(req.body.uuid);
    if (!alarm) return { status: 404, body: { error: 'NotFound', message: 'No such station or alarm' } };
    const notified = connector.pushAlarm(state, io, station, alarm);
    return { status: 200, body: { ok: true, alarm: station.alarmRow(alarm), notified } };
  },
  // { destination, username, password }: the station's administrator changes a user's password.
  'POST stationPassword'(req) {
    const station = state.stations.get(S.normDestination(req.body.destination));
    const user = station && station.users.find((u) => u.username === req.body.username);
    if (!user) return { status: 404, body: { error: 'NotFound', message: 'No such station or user' } };
    user.password = String(req.body.password || '');
    return { status: 200, body: { ok: true } };
  },
  // { email, generalSettings }: the account's general settings as saved from another device.
  'POST generalSettings'(req) {
    const account = S.findAccountByEmail(state, req.body.email);
    if (!account) return { status: 404, body: { error: 'NotFound', message: `No account ${req.body.email}` } };
    account.generalSettings = JSON.stringify(req.body.generalSettings || {});
    return { status: 200, body: { ok: true } };
  },
  // Reloads seed.json (accounts, data sources, stations, alarms); clears outbox and
  // subscriptions. Issued access tokens stay valid (account ids come from the seed).
  'POST reset'() {
    const sessions = state.sessions;
    state = S.loadState(seedPath);
    state.sessions = sessions;
    return { status: 200, body: { ok: true } };
  },
};

function route(method, pathname) {
  let m = /^\/api\/(\w+)$/.exec(pathname);
  if (m && Object.prototype.hasOwnProperty.call(web.handlers, m[1])) {
    const expected = m[1] === 'dataSources' ? 'GET' : 'POST';
    return { fn: web.handlers[m[1]], auth: web.AUTH_REQUIRED.has(m[1]), expected };
  }
  m = /^\/connector\/(\w+)$/.exec(pathname);
  if (m && Object.prototype.hasOwnProperty.call(connectorHandlers, m[1])) {
    return { fn: connectorHandlers[m[1]], auth: connector.AUTH_REQUIRED.has(m[1]), expected: 'POST' };
  }
  m = /^\/stub\/(\w+)$/.exec(pathname);
  if (m) {
    const key = Object.keys(stubHandlers).find((k) => k.split(' ')[1] === m[1]);
    if (key) return { fn: (st, req) => stubHandlers[key](req), auth: false, expected: key.split(' ')[0] };
  }
  return null;
}

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'content-type': 'application/json; charset=utf-8', 'content-length': Buffer.byteLength(text) });
  res.end(text);
}

function handle(req, res) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const r = route(req.method, url.pathname);
    let reply;
    try {
      if (!r) {
        reply = { status: 404, body: { error: 'NotFound', message: `No route ${req.method} ${url.pathname}` } };
      } else if (req.method !== r.expected) {
        reply = { status: 405, body: { error: 'MethodNotAllowed', message: `Use ${r.expected} for ${url.pathname}` } };
      } else {
        const raw = Buffer.concat(chunks).toString('utf8').trim();
        let body = {};
        let bad = false;
        if (raw) {
          try { body = JSON.parse(raw); } catch (e) { bad = true; }
        }
        const account = S.sessionAccount(state, req.headers.authorization);
        if (bad) {
          reply = { status: 400, body: { error: 'BadRequest', message: 'The request body is not valid JSON' } };
        } else if (r.auth && !account) {
          reply = { status: 401, body: { error: 'Unauthorized', message: 'Missing or invalid authorization token' } };
        } else {
          reply = r.fn(state, { body: body || {}, query: url.searchParams, headers: req.headers, account });
        }
      }
    } catch (e) {
      console.error(e);
      reply = { status: 500, body: { error: 'InternalError', message: e.message } };
    }
    console.log(`${req.method} ${url.pathname} -> ${reply.status}`);
    send(res, reply.status, reply.body);
  });
}

server.on('error', (e) => {
  console.error(`stub failed to listen on 127.0.0.1:${port}: ${e.message}`);
  process.exit(1);
});
server.listen(port, '127.0.0.1', () => {
  console.log(`stub listening on http://127.0.0.1:${server.address().port}`);
});

for (const sig of ['SIGINT', 'SIGTERM']) {
  process.on(sig, () => { io.close(); server.close(() => process.exit(0)); setTimeout(() => process.exit(0), 500).unref(); });
}
