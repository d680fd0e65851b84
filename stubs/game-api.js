// Stands in for the game's server and sign-in at https://game-api.example: accounts, token pairs,
// players, guest sessions and the wss socket at /v1/online/socket, all in memory. Shaped after
// what OnlineIdentityBridge.java sends and reads.
'use strict';
const crypto = require('crypto');
const { WebSocketServer } = require('ws');
const { sendJson, readBody, isJsonType, parseObject } = require('./common');

const PROTOCOL = 'local-save-04-v1';
const ACCESS_MS = 15 * 60 * 1000;
const TICKET_MS = 60 * 1000;
const HELLO_MS = 10 * 1000;
const UUID = /^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$/;
const EMAIL = /^[^@\s]+@[^@\s]+\.[^@\s]+$/;

const accounts = new Map(); // lower-case e-mail -> { id, email, salt, hash, players: [] }
const sessions = new Map(); // sessionId -> { id, account, playerId, access, refresh }
const guests = new Map(); // guest sessionId -> { id, playerId, handset, timeZone, access }
const accessTokens = new Map(); // token -> { kind: 'account' | 'guest', id, expires }
const refreshTokens = new Map(); // token -> sessionId
const tickets = new Map(); // ticket -> { kind, sessionId, playerId, expires }
const sockets = new Map(); // sessionId -> the open socket of that session

const newToken = () => crypto.randomBytes(32).toString('base64url'); // 43 URL-safe characters
const fail = (status, code) => [status, { error: { code } }];
const scrypt = (password, salt) => crypto.scryptSync(password, salt, 32);
const playerView = (p) => ({ id: p.id, public_id: p.publicId, name: p.name, createdAt: p.createdAt });

function endSession(id) {
  const owner = sessions.get(id) || guests.get(id);
  if (!owner) return;
  accessTokens.delete(owner.access);
  refreshTokens.delete(owner.refresh);
  sessions.delete(id);
  guests.delete(id);
  const socket = sockets.get(id);
  if (socket) socket.close(1000, 'SESSION_ENDED');
}

// Replaces the session's token pair; the old access and refresh tokens stop working.
function issuePair(session) {
  accessTokens.delete(session.access);
  refreshTokens.delete(session.refresh);
  session.access = newToken();
  session.refresh = newToken();
  accessTokens.set(session.access, { kind: 'account', id: session.id, expires: Date.now() + ACCESS_MS });
  refreshTokens.set(session.refresh, session.id);
  return [200, {
    accessToken: session.access, refreshToken: session.refresh, sessionId: session.id,
    accountId: session.account.id, email: session.account.email,
    playerId: session.playerId, expiresIn: ACCESS_MS / 1000,
  }];
}

function register(body) {
  const { email, password } = body;
  if (typeof email !== 'string' || email.length > 254 || !EMAIL.test(email)
      || typeof password !== 'string' || password.length < 8 || password.length > 256) {
    return fail(400, 'INVALID_FIELDS');
  }
  if (accounts.has(email.toLowerCase())) return fail(409, 'EMAIL_TAKEN');
  const salt = crypto.randomBytes(16);
  const account = { id: crypto.randomUUID(), email, salt, hash: scrypt(password, salt), players: [] };
  accounts.set(email.toLowerCase(), account);
  return [201, { accountId: account.id, email }];
}

function login(body) {
  if (typeof body.email !== 'string' || typeof body.password !== 'string') return fail(400, 'INVALID_FIELDS');
  const account = accounts.get(body.email.toLowerCase());
  if (!account || !crypto.timingSafeEqual(account.hash, scrypt(body.password, account.salt))) {
    return fail(401, 'INVALID_CREDENTIALS');
  }
  const session = { id: crypto.randomUUID(), account, playerId: null };
  sessions.set(session.id, session);
  return issuePair(session);
}

function refresh(body) {
  const session = sessions.get(refreshTokens.get(body.refreshToken));
  return session ? issuePair(session) : fail(401, 'INVALID_REFRESH_TOKEN');
}

function bind(body, session) {
  const { binding, name } = body;
  if ((binding !== undefined && (typeof binding !== 'string' || !UUID.test(binding)))
      || (name !== undefined && (typeof name !== 'string' || !name.trim() || name.length > 40))) {
    return fail(400, 'INVALID_FIELDS');
  }
  const players = session.account.players;
  let player = binding && players.find((p) => p.binding === binding);
  const created = !player;
  if (!player) {
    player = {
      id: crypto.randomUUID(), publicId: 'P' + crypto.randomBytes(12).toString('hex').toUpperCase(),
      name: name ? name.trim() : `Spieler ${players.length + 1}`, binding: binding || null,
      createdAt: new Date().toISOString(),
    };
    players.push(player);
  }
  return [200, { player: playerView(player), created }];
}

function choosePlayer(body, session) {
  if (typeof body.playerId !== 'string' || !UUID.test(body.playerId)) return fail(400, 'INVALID_FIELDS');
  const player = session.account.players.find((p) => p.id === body.playerId);
  if (!player) return fail(404, 'PLAYER_NOT_FOUND');
  session.playerId = player.id;
  return [200, { sessionId: session.id, playerId: player.id, player: playerView(player) }];
}

function ticket(kind, owner) {
  const value = newToken();
  tickets.set(value, { kind, sessionId: owner.id, playerId: owner.playerId, expires: Date.now() + TICKET_MS });
  return [200, { ticket: value, expiresIn: TICKET_MS / 1000 }];
}

// POST /v1/guest/session and /v1/guest/onboard: a new guest session. A handset guest has no player.
function guestStart(body) {
  if ((body.handset !== undefined && typeof body.handset !== 'boolean')
      || (body.timeZone !== undefined && (typeof body.timeZone !== 'string' || body.timeZone.length > 64))) {
    return fail(400, 'INVALID_FIELDS');
  }
  const handset = body.handset === true;
  const guest = {
    id: crypto.randomUUID(), playerId: handset ? null : crypto.randomUUID(), handset,
    timeZone: body.timeZone || null, access: newToken(),
  };
  guests.set(guest.id, guest);
  accessTokens.set(guest.access, { kind: 'guest', id: guest.id, expires: Date.now() + ACCESS_MS });
  return [200, {
    sessionId: guest.id, accessToken: guest.access, playerId: guest.playerId, handset,
    timeZone: guest.timeZone, expiresIn: ACCESS_MS / 1000,
  }];
}

const guestView = (g) => [200, { sessionId: g.id, playerId: g.playerId, handset: g.handset, timeZone: g.timeZone }];

const routes = {
  'POST /v1/auth/register': { run: register },
  'POST /v1/auth/login': { run: login },
  'POST /v1/auth/refresh': { run: refresh },
  'POST /v1/auth/logout': { auth: 'account', run: (b, s) => (endSession(s.id), [200, { ok: true }]) },
  'GET /v1/players': { auth: 'account', run: (b, s) => [200, { players: s.account.players.map(playerView) }] },
  'POST /v1/players/bind': { auth: 'account', run: bind },
  'POST /v1/session/player': { auth: 'account', run: choosePlayer },
  'POST /v1/online/socket-ticket': {
    auth: 'account', run: (b, s) => (s.playerId ? ticket('account', s) : fail(409, 'PLAYER_REQUIRED')),
  },
  'POST /v1/guest/session': { run: guestStart },
  'POST /v1/guest/onboard': { run: guestStart },
  'GET /v1/guest/session': { auth: 'guest', run: (b, g) => guestView(g) },
  'DELETE /v1/guest/session': { auth: 'guest', run: (b, g) => (endSession(g.id), [200, { ok: true }]) },
  'POST /v1/guest/socket-ticket': { auth: 'guest', run: (b, g) => ticket('guest', g) },
  // Test control, called by tests directly: every access token issued so far is expired now.
  'POST /__standin/expire-access': {
    run: () => {
      for (const entry of accessTokens.values()) entry.expires = 0;
      return [200, { ok: true, expired: accessTokens.size }];
    },
  },
};

// The session or guest behind "Authorization: Bearer <token>", or the 401 code.
function authorize(req, kind) {
  const match = /^Bearer (\S+)$/.exec(req.headers.authorization || '');
  const entry = match && accessTokens.get(match[1]);
  if (!entry || entry.kind !== kind) return { code: 'UNAUTHORIZED' };
  if (entry.expires <= Date.now()) return { code: 'ACCESS_TOKEN_EXPIRED' };
  const owner = (kind === 'guest' ? guests : sessions).get(entry.id);
  return owner ? { owner } : { code: 'UNAUTHORIZED' };
}

async function handle(req, res) {
  const path = new URL(req.url, 'https://game-api.example').pathname;
  const route = routes[`${req.method} ${path}`];
  const buffer = await readBody(req, req.method === 'POST' && path === '/v1/guest/session' ? 2810000 : 8192);
  const answer = (result, headers) => sendJson(res, result[0], result[1], headers);
  if (!route) {
    const known = Object.keys(routes).some((key) => key.endsWith(` ${path}`));
    return answer(known ? fail(405, 'METHOD_NOT_ALLOWED') : fail(404, 'NOT_FOUND'));
  }
  const protocol = req.headers['x-petapp-protocol'];
  if (protocol !== undefined && protocol !== PROTOCOL) return answer(fail(400, 'PROTOCOL_UNSUPPORTED'));
  let owner = null;
  if (route.auth) {
    const auth = authorize(req, route.auth);
    if (!auth.owner) return answer(fail(401, auth.code), { 'WWW-Authenticate': 'Bearer' });
    owner = auth.owner;
  }
  if (buffer === null) return answer(fail(413, 'PAYLOAD_TOO_LARGE'));
  let body = {};
  if (buffer.length > 0) {
    if (!isJsonType(req)) return answer(fail(415, 'UNSUPPORTED_MEDIA_TYPE'));
    body = parseObject(buffer);
    if (!body) return answer(fail(400, 'INVALID_JSON'));
  }
  return answer(route.run(body, owner, req));
}

// The socket: the first frame must be {"type":"hello","protocol":1,"ticket":<unused ticket>}. It
// is answered with a "welcome" frame; every later JSON object frame is sent back unchanged.
const wss = new WebSocketServer({ noServer: true, maxPayload: 263168, perMessageDeflate: false });

function onSocket(ws) {
  let owner = null;
  const timer = setTimeout(() => ws.close(1008, 'AUTH_TIMEOUT'), HELLO_MS);
  ws.on('error', () => {});
  ws.on('close', () => {
    clearTimeout(timer);
    if (owner && sockets.get(owner.sessionId) === ws) sockets.delete(owner.sessionId);
  });
  ws.on('message', (data, binary) => {
    const frame = binary ? null : parseObject(data);
    if (!frame) return ws.close(1008, 'FRAME_INVALID');
    if (owner) return ws.send(JSON.stringify(frame));
    const grant = typeof frame.ticket === 'string' ? tickets.get(frame.ticket) : undefined;
    if (grant) tickets.delete(frame.ticket); // a ticket opens one socket at most
    if (frame.type !== 'hello' || frame.protocol !== 1 || !grant || grant.expires <= Date.now()
        || !(sessions.has(grant.sessionId) || guests.has(grant.sessionId))) {
      return ws.close(1008, 'AUTH_INVALID');
    }
    clearTimeout(timer);
    owner = grant;
    const previous = sockets.get(grant.sessionId);
    if (previous) previous.close(4000, 'REPLACED');
    sockets.set(grant.sessionId, ws);
    ws.send(JSON.stringify({
      type: 'welcome', protocol: 1, guest: grant.kind === 'guest', sessionId: grant.sessionId,
      playerId: grant.playerId, social: frame.social === true, localProtocol: frame.localProtocol ?? null,
    }));
  });
}

function upgrade(req, socket, head) {
  if (new URL(req.url, 'https://game-api.example').pathname !== '/v1/online/socket') {
    return socket.end('HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n');
  }
  wss.handleUpgrade(req, socket, head, onSocket);
}

module.exports = { handle, upgrade };
