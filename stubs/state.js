// Stand-in for the back-end storage of the web and connector services (not the real services):
// accounts, sessions, data sources, subscriptions, stations and an outbox of the mails and texts
// a real service would send, all in memory and loaded from seed.json.
'use strict';

const fs = require('fs');
const crypto = require('crypto');
const { Station } = require('./station');

// Data source types known to the stub: id -> display name and the profile limit that caps it.
const DATA_SOURCE_TYPES = {
  1: { name: 'Niagara N4/AX', limit: 'niagaraN4AxLimit' },
  2: { name: 'AirThings', limit: 'airThingsLimit' },
  3: { name: 'FTP', limit: 'ftpLimit' },
  4: { name: 'HTTP Resolver', limit: 'httpResolverLimit' },
  5: { name: 'MySQL', limit: 'mySqlLimit' },
  6: { name: 'MS SQL', limit: 'msSqlLimit' },
  7: { name: 'SSH2/SFTP', limit: 'ssh2SftpLimit' },
  8: { name: 'MQTT', limit: 'mqttLimit' },
  9: { name: 'SkySpark', limit: 'skySparkLimit' },
  10: { name: 'LoRaWAN', limit: 'loraWanLimit' },
};

function normDestination(d) {
  return String(d || '').trim().replace(/\/+$/, '').toLowerCase();
}

function loadState(seedPath) {
  const seed = JSON.parse(fs.readFileSync(seedPath, 'utf8'));
  const settings = { codeTtlSeconds: 600, resetTokenTtlSeconds: 3600, ...(seed.settings || {}) };
  const accounts = seed.accounts.map((a) => ({
    ...a,
    generalSettings: typeof a.generalSettings === 'string'
      ? a.generalSettings : JSON.stringify(a.generalSettings || {}),
    dataSources: (a.dataSources || []).map((ds) => ({ ...ds })),
    pendingCode: null,
    registrationToken: null,
    resetToken: null,
  }));
  const ids = accounts.flatMap((a) => a.dataSources.map((ds) => ds.dataSourceId));
  const stations = new Map();
  for (const s of seed.stations) stations.set(normDestination(s.destination), new Station(s));
  return {
    settings,
    weather: seed.weather || { apiKeys: [], places: [] },
    accounts,
    stations,
    nextDataSourceId: Math.max(0, ...ids) + 1,
    sessions: new Map(), // token -> account id
    subscriptions: new Map(), // account id -> Set of "destination|slotPath"
    outbox: [],
  };
}

function findAccountByEmail(state, email) {
  const e = String(email || '').trim().toLowerCase();
  return state.accounts.find((a) => a.email.toLowerCase() === e) || null;
}

function findAccountById(state, id) {
  return state.accounts.find((a) => a.id === id) || null;
}

function newToken() {
  return crypto.randomBytes(24).toString('hex');
}

function newCode() {
  return String(crypto.randomInt(0, 1000000)).padStart(6, '0');
}

function newTempPassword() {
  const chars = 'ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789';
  let s = '';
  for (let i = 0; i < 10; i++) s += chars[crypto.randomInt(0, chars.length)];
  return s;
}

// Records a message a real service would mail or text, and prints it.
function send(state, { to, email, channel, kind, code, link, text }) {
  const msg = { to, email, channel, kind, text, sentAt: new Date().toISOString() };
  if (code) msg.code = code;
  if (link) msg.link = link;
  state.outbox.push(msg);
  console.log(`[outbox] ${channel} to ${to}${to !== email ? ` (${email})` : ''}: ${text}`);
  return msg;
}

function sessionAccount(state, authorization) {
  const token = String(authorization || '').replace(/^Bearer\s+/i, '').trim();
  if (!token) return null;
  const id = state.sessions.get(token);
  return id ? findAccountById(state, id) : null;
}

function publicDataSource(ds) {
  const type = DATA_SOURCE_TYPES[ds.dataSourceTypeId];
  return {
    dataSourceId: ds.dataSourceId,
    dataSourceName: ds.dataSourceName,
    name: ds.dataSourceName,
    dataSourceTypeId: ds.dataSourceTypeId,
    dataSourceType: type ? type.name : 'Unknown',
    destination: ds.destination,
    username: ds.username,
    password: ds.password,
    authenticationType: ds.authenticationType,
  };
}

function subscriptionKey(destination, node) {
  return normDestination(destination) + '|' + String(node || '').replace(/^station:\|/, '');
}

function subscribe(state, accountId, destination, node) {
  if (!state.subscriptions.has(accountId)) state.subscriptions.set(accountId, new Set());
  state.subscriptions.get(accountId).add(subscriptionKey(destination, node));
}

function unsubscribe(state, accountId, destination, node) {
  const set = state.subscriptions.get(accountId);
  return set ? set.delete(subscriptionKey(destination, node)) : false;
}

// Account ids subscribed to this alarm class at this station.
function subscribers(state, station, alarmClass) {
  const cls = station.findClass(alarmClass);
  if (!cls) return [];
  const key = subscriptionKey(station.destination, cls.slotPath);
  return [...state.subscriptions.entries()].filter(([, set]) => set.has(key)).map(([id]) => id);
}

module.exports = {
  DATA_SOURCE_TYPES, loadState, normDestination, findAccountByEmail, findAccountById, newToken,
  newCode, newTempPassword, send, sessionAccount, publicDataSource, subscribe, unsubscribe,
  subscribers,
};
