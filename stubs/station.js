// Stand-in for a Niagara station reached through the connector's proxy (not the real station
// software): an in-memory component tree (alarm classes and control points), a tiny BQL subset
// over it, and an alarm database with open alarms that can be acknowledged, raised and returned
// to normal. Only what the app's proxy calls use is modelled.
'use strict';

const crypto = require('crypto');

// Niagara-style timestamp the app parses with "yyyy-MM-dd'T'HH:mm:ss.SSSZ" (numeric offset).
function niagaraTime(date) {
  return new Date(date).toISOString().replace('Z', '+0000');
}

// "$20" style escapes in slot names, as Niagara writes them; the display name is unescaped.
function unescapeName(name) {
  return name.replace(/\$([0-9a-fA-F]{2})/g, (m, hex) => String.fromCharCode(parseInt(hex, 16)));
}

function lastSegment(slotPath) {
  const parts = slotPath.replace(/^slot:/, '').split('/').filter(Boolean);
  return parts.length ? parts[parts.length - 1] : '';
}

function parentPath(slotPath) {
  const parts = slotPath.replace(/^slot:/, '').split('/').filter(Boolean);
  parts.pop();
  return 'slot:/' + parts.join('/');
}

class BqlError extends Error {}

// Replaces each 'quoted literal' with a placeholder so keywords inside quotes are not split on.
function protectLiterals(text) {
  const literals = [];
  const out = text.replace(/'([^']*)'/g, (m, v) => {
    literals.push(v);
    return '\u0001' + (literals.length - 1) + '\u0001';
  });
  return { text: out, literals };
}

function restore(text, literals) {
  return text.replace(/\u0001(\d+)\u0001/g, (m, i) => literals[Number(i)]);
}

function parseValue(token, literals) {
  const t = token.trim();
  const quoted = /^\u0001(\d+)\u0001$/.exec(t);
  if (quoted) return literals[Number(quoted[1])];
  if (/^-?\d+(\.\d+)?$/.test(t)) return Number(t);
  if (/^(true|false)$/i.test(t)) return t.toLowerCase() === 'true';
  return restore(t, literals);
}

function likeToRegex(pattern) {
  const esc = String(pattern).replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
  return new RegExp('^' + esc.replace(/%/g, '.*').replace(/_/g, '.') + '$', 'i');
}

function compare(actual, op, expected) {
  if (op === 'like') return likeToRegex(expected).test(String(actual));
  const numeric = typeof expected === 'number' && actual !== '' && !isNaN(Number(actual));
  const a = numeric ? Number(actual) : String(actual);
  const e = numeric ? expected : String(expected);
  switch (op) {
    case '=': return a === e;
    case '!=': case '<>': return a !== e;
    case '>': return a > e;
    case '<': return a < e;
    case '>=': return a >= e;
    case '<=': return a <= e;
    default: throw new BqlError(`Unsupported operator '${op}'`);
  }
}

// where clause: conditions joined by AND / OR (AND binds tighter), no parentheses.
function parseWhere(text, literals) {
  if (!text) return () => true;
  const orGroups = text.split(/\s+or\s+/i).map((group) =>
    group.split(/\s+and\s+/i).map((cond) => {
      const m = /^\s*([\w.]+)\s*(!=|<>|>=|<=|=|>|<|\blike\b)\s*(.+?)\s*$/i.exec(cond);
      if (!m) throw new BqlError(`Cannot parse condition '${restore(cond.trim(), literals)}'`);
      return { field: m[1], op: m[2].toLowerCase(), value: parseValue(m[3], literals) };
    }));
  return (getField) => orGroups.some((conds) => conds.every((c) => {
    if (c.field === 'type' && c.op === '=') return getField('isA').includes(c.value);
    return compare(getField(c.field), c.op, c.value);
  }));
}

const POINT_DEFAULT_COLUMNS = ['name', 'displayName', 'slotPath', 'type', 'out'];
const ALARM_COLUMNS = ['uuid', 'timestamp', 'source', 'sourceName', 'alarmClass', 'sourceState',
  'ackState', 'ackRequired', 'priority', 'message', 'user', 'alarmTransition', 'normalTime',
  'ackTime', 'lastUpdated', 'instructions', 'notes'];

class Station {
  constructor(seed) {
    this.destination = seed.destination;
    this.name = seed.name;
    this.users = seed.users.map((u) => ({ ...u }));
    this.authenticationTypes = seed.authenticationTypes || ['digest', 'basic'];
    this.alarmClasses = seed.alarmClasses.map((c) => ({
      name: c.name,
      displayName: c.displayName || unescapeName(c.name),
      slotPath: c.slotPath,
      priority: c.priority == null ? 100 : c.priority,
    }));
    this.points = seed.points.map((p) => ({ ...p }));
    this.alarms = seed.alarms.map((a) => ({
      ackRequired: a.ackState === 'Unacked',
      user: '',
      instructions: '',
      notes: '',
      alarmTransition: a.sourceState === 'Normal' ? 'Offnormal' : a.sourceState,
      lastUpdated: a.ackTime || a.normalTime || a.timestamp,
      ...a,
    }));
  }

  // Returns null when the login is accepted, otherwise the failure text the app shows.
  checkLogin(username, password, authenticationType) {
    const type = String(authenticationType || '').toLowerCase();
    if (type && !this.authenticationTypes.includes(type)) {
      return `Station ${this.name} does not accept ${type} authentication (accepts: ${this.authenticationTypes.join(', ')})`;
    }
    const user = this.users.find((u) => u.username === username);
    if (!user || user.password !== password) {
      return `Login to station ${this.name} failed for user '${username || ''}': invalid username or password`;
    }
    return null;
  }

  // Every component of the station as a flat list of field records.
  components() {
    const classes = this.alarmClasses.map((c) => ({
      name: c.name, displayName: c.displayName, slotPath: c.slotPath,
      type: 'alarm:AlarmClass', isA: ['alarm:AlarmClass', 'baja:Component'],
      toString: c.displayName, out: '', value: '', status: '', units: '',
    }));
    const points = this.points.map((p) => {
      const name = lastSegment(p.slotPath);
      const status = p.status || 'ok';
      let out;
      if (typeof p.value === 'number') out = `${p.value.toFixed(1)}${p.units ? ' ' + p.units : ''} {${status}}`;
      else if (typeof p.value === 'boolean') out = `${p.value ? 'true' : 'false'} {${status}}`;
      else out = `${p.value} {${status}}`;
      return {
        name, displayName: unescapeName(name), slotPath: p.slotPath, type: p.type,
        isA: [p.type, 'control:ControlPoint', 'baja:Component'],
        toString: out, out, value: p.value, status, units: p.units || '',
      };
    });
    return classes.concat(points).map((c) => ({ ...c, parent: parentPath(c.slotPath) }));
  }

  // Runs a query such as "station:|slot:/Drivers|bql:select name as 'Name', out from control:NumericPoint".
  // Returns { columnNames, rows } or throws BqlError.
  bql(query) {
    const q = String(query || '').trim();
    if (/^alarm:/i.test(q)) return this.queryAlarms(q);
    let base = '/';
    const slot = /slot:([^|]*)\|/i.exec(q);
    if (slot && slot[1].trim()) base = slot[1].trim();
    const bqlAt = q.toLowerCase().indexOf('bql:');
    const statement = bqlAt >= 0 ? q.slice(bqlAt + 4) : q;
    const { text, literals } = protectLiterals(statement);
    const m = /^\s*select\s+(.+?)(?:\s+from\s+(\S+))?(?:\s+where\s+(.+?))?(?:\s+order\s+by\s+([\w.]+)(?:\s+(asc|desc))?)?\s*$/is.exec(text);
    if (!m) throw new BqlError(`Unsupported query '${q}': expected [station:|slot:/path|]bql:select ... [from type] [where ...]`);
    const [, selectList, fromType, whereText, orderField, orderDir] = m;

    const columns = selectList.trim() === '*'
      ? POINT_DEFAULT_COLUMNS.map((f) => ({ field: f, alias: f }))
      : selectList.split(',').map((item) => {
        const c = /^\s*([\w.]+)(?:\s+as\s+(.+?))?\s*$/i.exec(item);
        if (!c) throw new BqlError(`Cannot parse column '${restore(item.trim(), literals)}'`);
        return { field: c[1], alias: c[2] ? String(parseValue(c[2], literals)) : c[1] };
      });

    const aliases = new Map([['out.value', 'value'], ['out.status', 'status'], ['facets', 'units']]);
    const fieldOf = (comp, field) => {
      const f = aliases.get(field) || field;
      if (!Object.prototype.hasOwnProperty.call(comp, f)) throw new BqlError(`Unknown field '${field}'`);
      return comp[f];
    };
    columns.forEach((c) => fieldOf(this.components()[0], c.field));

    const basePath = base.replace(/\/+$/, '');
    const where = parseWhere(whereText, literals);
    let found = this.components().filter((comp) => {
      const path = comp.slotPath.replace(/^slot:/, '');
      if (basePath && path !== basePath && !path.startsWith(basePath + '/')) return false;
      if (fromType && !comp.isA.includes(restore(fromType, literals))) return false;
      return where((field) => fieldOf(comp, field));
    });
    if (orderField) {
      const dir = (orderDir || 'asc').toLowerCase() === 'desc' ? -1 : 1;
      found = found.sort((a, b) => (fieldOf(a, orderField) > fieldOf(b, orderField) ? dir : -dir));
    }
    const rows = found.map((comp) => {
      const row = {};
      columns.forEach((c) => { row[c.alias] = fieldOf(comp, c.field); });
      return row;
    });
    return { columnNames: columns.map((c) => c.alias), rows };
  }

  findClass(nodeOrName) {
    const key = String(nodeOrName || '').replace(/^station:\|/, '');
    return this.alarmClasses.find((c) => c.slotPath === key || c.name === key) || null;
  }

  isOpen(alarm) {
    return alarm.ackState !== 'Cleared';
  }

  // "alarm:|bql:select * from openAlarms where alarmClass = 'A' OR alarmClass ='B' order by timestamp desc"
  queryAlarms(query) {
    const q = String(query || '');
    const classes = [];
    q.replace(/alarmClass\s*=\s*'([^']*)'/gi, (m, name) => { classes.push(name); return m; });
    const openOnly = /from\s+openAlarms\b/i.test(q);
    const asc = /order\s+by\s+timestamp\s+asc/i.test(q);
    const rows = this.alarms
      .filter((a) => (!openOnly || this.isOpen(a)) && (classes.length === 0 || classes.includes(a.alarmClass)))
      .sort((a, b) => (Date.parse(a.timestamp) - Date.parse(b.timestamp)) * (asc ? 1 : -1))
      .map((a) => this.alarmRow(a));
    return { columnNames: ALARM_COLUMNS, rows, alarmClasses: classes };
  }

  // One alarm as the app reads it: optional times only when set, never JSON null.
  alarmRow(a) {
    const row = {
      uuid: a.uuid,
      timestamp: niagaraTime(a.timestamp),
      source: a.source,
      sourceName: a.sourceName,
      alarmClass: a.alarmClass,
      sourceState: a.sourceState,
      ackState: a.ackState,
      ackRequired: a.ackRequired,
      priority: a.priority,
      message: a.message,
      user: a.user,
      alarmTransition: a.alarmTransition,
      lastUpdated: niagaraTime(a.lastUpdated),
      instructions: a.instructions,
      notes: a.notes,
    };
    if (a.normalTime) row.normalTime = niagaraTime(a.normalTime);
    if (a.ackTime) row.ackTime = niagaraTime(a.ackTime);
    return row;
  }

  findAlarm(uuid) {
    return this.alarms.find((a) => a.uuid === uuid) || null;
  }

  // Acknowledge: Unacked -> Acked, or -> Cleared when the source is already back to normal.
  // Returns { alarm, changed }.
  acknowledge(uuid, user) {
    const alarm = this.findAlarm(uuid);
    if (!alarm) return null;
    if (alarm.ackState !== 'Unacked') return { alarm, changed: false };
    const now = new Date().toISOString();
    alarm.ackTime = now;
    alarm.lastUpdated = now;
    alarm.ackRequired = false;
    alarm.user = user || '';
    alarm.ackState = alarm.sourceState === 'Normal' ? 'Cleared' : 'Acked';
    return { alarm, changed: true };
  }

  raise({ alarmClass, message, source, sourceName, priority, sourceState, instructions }) {
    const cls = this.findClass(alarmClass);
    if (!cls) return null;
    const now = new Date().toISOString();
    const name = sourceName || 'Stub Source';
    const state = sourceState || 'Offnormal';
    const alarm = {
      uuid: crypto.randomUUID(),
      timestamp: now,
      lastUpdated: now,
      source: source || `station:|slot:/Drivers/StubNetwork/points/${name.replace(/[^A-Za-z0-9]/g, '')}`,
      sourceName: name,
      alarmClass: cls.name,
      sourceState: state,
      ackState: 'Unacked',
      ackRequired: true,
      priority: priority == null ? cls.priority : Number(priority),
      message: message || `${name} is ${state.toLowerCase()}`,
      user: '',
      alarmTransition: state,
      instructions: instructions || '',
      notes: '',
    };
    this.alarms.push(alarm);
    return alarm;
  }

  // Source back to normal; an already acknowledged alarm becomes Cleared.
  returnToNormal(uuid) {
    const alarm = this.findAlarm(uuid);
    if (!alarm) return null;
    const now = new Date().toISOString();
    alarm.sourceState = 'Normal';
    alarm.normalTime = now;
    alarm.lastUpdated = now;
    if (alarm.ackState === 'Acked') alarm.ackState = 'Cleared';
    return alarm;
  }
}

module.exports = { Station, BqlError, niagaraTime };
