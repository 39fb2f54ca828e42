// Stand-in for the web API (/api/*) the app calls on HostNameProvider.hostNameWeb (not the real
// service): sign-in steps, verification codes, password reset, the user profile with its
// generalSettings, and the user's data sources. Codes and temporary passwords go to the outbox.
'use strict';

const S = require('./state');

const EMAIL_RE = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;

function ok(body) { return { status: 200, body }; }

function issueCode(state, account, channel) {
  const code = S.newCode();
  const to = channel === 'sms' ? account.telephone : account.email;
  account.pendingCode = { code, channel, to, expiresAt: Date.now() + state.settings.codeTtlSeconds * 1000 };
  S.send(state, {
    to, email: account.email, channel, kind: 'verificationCode', code,
    text: `Your ViewBuilder verification code is ${code}`,
  });
}

function profileReply(account) {
  return {
    id: account.id,
    username: account.email,
    user: account.user,
    telephone: account.telephone || '',
    roles: account.roles,
    customerId: account.customerId,
    generalSettings: account.generalSettings,
    ...account.limits,
    retainMqttData: account.retainMqttData,
    profile: account.profile,
    languageId: account.languageId,
    secondaryAuthType: account.secondaryAuthType,
  };
}

const handlers = {
  // No cookie or token is kept for the app, so without an authorization header there is no
  // session: { id: "" } (the app then leaves its loading screen).
  checkAuth(state, req) {
    const account = S.sessionAccount(state, req.headers.authorization);
    return ok({ id: account ? account.id : '' });
  },

  checkEmailRegistration(state, req) {
    const email = String(req.body.email || '').trim();
    if (!EMAIL_RE.test(email)) return ok({ error: 'Please enter a valid email address' });
    const account = S.findAccountByEmail(state, email);
    if (!account) return ok({ error: `No account is registered for ${email}` });
    switch (account.status) {
      case 'active':
        return ok({ accountHolderVerificationNotRequired: true });
      case 'emailUnverified':
        issueCode(state, account, 'email');
        return ok({
          emailVerification: 'success',
          isAccountHolder: !!account.isAccountHolder,
          phoneVerificationRequired: !!account.phoneVerificationRequired,
        });
      case 'phoneUnverified':
        if (!account.telephone) {
          return ok({ telephone: { number: '' }, country: account.country || '' });
        }
        issueCode(state, account, 'sms');
        return ok({ telephone: { number: account.telephone }, country: account.country || '' });
      case 'registrationPending': {
        const token = S.newToken();
        account.registrationToken = token;
        const base = String(req.body.url || 'https://m.host.example').replace(/\/+$/, '');
        const link = `${base}/register?token=${token}`;
        S.send(state, {
          to: account.email, email: account.email, channel: 'email', kind: 'registrationLink', link,
          text: `Complete your ViewBuilder registration: ${link}`,
        });
        return ok({ emailVerificationCode: 'sent' });
      }
      case 'locked':
        return ok({ error: 'This account is locked. Please contact your administrator.' });
      default:
        return ok({ error: `Account state ${account.status} is not supported` });
    }
  },

  // A six-digit code mailed or texted by checkEmailRegistration. A telephone with no code asks
  // for a text to that number (the phone step after email verification).
  checkVerification(state, req) {
    const account = S.findAccountByEmail(state, req.body.email);
    if (!account) return ok({ error: 'No account is registered for this email address' });
    const code = String(req.body.verificationCode || '').trim();
    const telephone = String(req.body.telephone || '').trim();
    if (!code && telephone) {
      account.telephone = telephone;
      issueCode(state, account, 'sms');
      return ok({ verified: false, codeSent: true });
    }
    const pending = account.pendingCode;
    if (!pending) return ok({ error: 'No verification code has been sent to this account' });
    if (Date.now() > pending.expiresAt) {
      issueCode(state, account, pending.channel);
      return ok({ expiredCode: 'The verification code has expired. A new code has been sent.' });
    }
    if (code !== pending.code) return ok({ verified: false, error: 'The verification code is not correct' });
    account.pendingCode = null;
    if (pending.channel === 'email' && account.phoneVerificationRequired) {
      account.status = 'phoneUnverified';
      return ok({ verified: true, phoneVerificationRequired: true });
    }
    if (pending.channel === 'sms') account.telephone = pending.to;
    account.status = 'active';
    return ok({ verified: true });
  },

  grantverification(state, req) {
    const account = S.findAccountByEmail(state, req.body.username);
    if (!account || account.password !== req.body.password) {
      return ok({ message: 'Incorrect email address or password' });
    }
    if (account.status === 'locked') return ok({ message: 'This account is locked. Please contact your administrator.' });
    if (account.status !== 'active') return ok({ message: 'Please complete the verification of this account first' });
    return ok(profileReply(account));
  },

  // Mails a temporary password (the reset token the app sends back as "id").
  resetPassword(state, req) {
    const account = S.findAccountByEmail(state, req.body.username);
    if (!account) return ok({ error: 'No account is registered for this email address' });
    if (account.status === 'locked') return ok({ error: 'This account is locked. Please contact your administrator.' });
    const token = S.newTempPassword();
    account.resetToken = { token, expiresAt: Date.now() + state.settings.resetTokenTtlSeconds * 1000 };
    S.send(state, {
      to: account.email, email: account.email, channel: 'email', kind: 'temporaryPassword', code: token,
      text: `Your ViewBuilder temporary password is ${token}`,
    });
    return ok({ success: true });
  },

  checkResetToken(state, req) {
    return ok(tokenAccount(state, req.body.id) ? { ok: true }
      : { ok: false, error: 'The temporary password is not valid or has expired' });
  },

  newPasswordFromToken(state, req) {
    const account = tokenAccount(state, req.body.id);
    if (!account) return ok({ ok: false, error: 'The temporary password is not valid or has expired' });
    const password = String(req.body.password || '');
    if (password.length < 6) return ok({ ok: false, error: 'The password must be at least 6 characters' });
    account.password = password;
    account.resetToken = null;
    return ok({ ok: true });
  },

  updateVbUserProfile(state, req) {
    const account = req.account;
    const b = req.body;
    let settings = b.generalSettings;
    if (settings !== undefined) {
      try {
        const parsed = typeof settings === 'string' ? JSON.parse(settings) : settings;
        if (!parsed || typeof parsed !== 'object' || Array.isArray(parsed)) throw new Error('not an object');
        settings = JSON.stringify(parsed);
      } catch (e) {
        return ok({ ok: false, error: 'generalSettings must be a JSON object' });
      }
      account.generalSettings = settings;
    }
    if (typeof b.name === 'string' && b.name.trim()) account.user = b.name.trim();
    if (typeof b.telephone === 'string') account.telephone = b.telephone;
    if (Number.isInteger(b.languageId)) account.languageId = b.languageId;
    if (Number.isInteger(b.retainMqttData)) account.retainMqttData = b.retainMqttData;
    if (typeof b.secondaryAuthType === 'string') account.secondaryAuthType = b.secondaryAuthType;
    return ok({ ok: true });
  },

  dataSources(state, req) {
    return ok({ dataSources: req.account.dataSources.map(S.publicDataSource) });
  },

  addDataSource(state, req) {
    const problem = validateDataSource(req.account, req.body, null);
    if (problem) return ok({ ok: false, error: problem });
    const b = req.body;
    const ds = {
      dataSourceId: state.nextDataSourceId++,
      dataSourceName: String(b.name).trim(),
      dataSourceTypeId: Number(b.type),
      destination: String(b.destination).trim(),
      username: String(b.username || ''),
      password: String(b.password || ''),
      authenticationType: String(b.authenticationType || '').toLowerCase(),
    };
    req.account.dataSources.push(ds);
    return ok({ ok: true, dataSourceId: ds.dataSourceId });
  },

  updateDataSource(state, req) {
    const ds = req.account.dataSources.find((d) => d.dataSourceId === Number(req.body.id));
    if (!ds) return ok({ ok: false, error: 'Data source not found' });
    const problem = validateDataSource(req.account, req.body, ds);
    if (problem) return ok({ ok: false, error: problem });
    const b = req.body;
    ds.dataSourceName = String(b.name).trim();
    ds.dataSourceTypeId = Number(b.type);
    ds.destination = String(b.destination).trim();
    ds.username = String(b.username || '');
    ds.password = String(b.password || '');
    ds.authenticationType = String(b.authenticationType || '').toLowerCase();
    return ok({ ok: true, dataSourceId: ds.dataSourceId });
  },

  deleteDataSource(state, req) {
    const list = req.account.dataSources;
    const i = list.findIndex((d) => d.dataSourceId === Number(req.body.dataSourceId));
    if (i < 0) return ok({ ok: false, error: 'Data source not found' });
    list.splice(i, 1);
    return ok({ ok: true });
  },
};

function tokenAccount(state, token) {
  const t = String(token || '').trim();
  if (!t) return null;
  return state.accounts.find((a) => a.resetToken && a.resetToken.token === t
    && Date.now() <= a.resetToken.expiresAt) || null;
}

// Returns the error text for an add/update body, or null when it is acceptable.
function validateDataSource(account, b, existing) {
  const name = String(b.name || '').trim();
  if (!name) return 'A data source name is required';
  if (!String(b.destination || '').trim()) return 'A destination is required';
  const type = S.DATA_SOURCE_TYPES[Number(b.type)];
  if (!type) return `Unknown data source type ${b.type}`;
  if (Number(b.type) === 1 && !['digest', 'basic'].includes(String(b.authenticationType || '').toLowerCase())) {
    return 'Authentication type must be digest or basic';
  }
  const clash = account.dataSources.find((d) => d !== existing && d.dataSourceName.toLowerCase() === name.toLowerCase());
  if (clash) return `A data source named ${clash.dataSourceName} already exists`;
  const sameType = account.dataSources.filter((d) => d !== existing && d.dataSourceTypeId === Number(b.type)).length;
  const limit = account.limits[type.limit] || 0;
  if (sameType >= limit) return `Your plan allows ${limit} ${type.name} data source(s)`;
  return null;
}

// Which handlers need the authorization header (a token from /connector/auth).
const AUTH_REQUIRED = new Set(['updateVbUserProfile', 'dataSources', 'addDataSource', 'updateDataSource', 'deleteDataSource']);

module.exports = { handlers, AUTH_REQUIRED };
