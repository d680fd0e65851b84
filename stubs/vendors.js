// Stands in for the three vendor servers: the contact form (contact-api.example, as
// ContactFormBridge.java sends it), the server status file (downloads.petapp-vendor.example, read
// by ServerStatusBridge.java) and the tester-live update channel (updates.sample-vendor.example,
// read through UpdateEndpoints.java and TesterLiveRangeDownloader.java).
'use strict';
const fs = require('fs');
const path = require('path');
const { sendJson, readBody, isJsonType, parseObject, serveFile } = require('./common');

const LIMITS = { name: 80, email: 254, subject: 120, message: 6000, website: 200 };
const WINDOW_MS = 10 * 1000;
const MAX_IN_WINDOW = 3;
const recent = []; // start times of contact requests within the last WINDOW_MS

// The same rules as ContactFormBridge.body: exactly the five string fields, within their limits.
function validContact(body) {
  if (!body || Object.keys(body).sort().join() !== Object.keys(LIMITS).sort().join()) return false;
  for (const [key, max] of Object.entries(LIMITS)) {
    const value = body[key];
    if (typeof value !== 'string' || value.length > max
        || /[\x00-\x08\x0b\x0c\x0e-\x1f\x7f]/.test(value)
        || (key !== 'message' && /[\r\n]/.test(value))
        || /[\ud800-\udbff](?![\udc00-\udfff])|(?<![\ud800-\udbff])[\udc00-\udfff]/.test(value)) {
      return false;
    }
  }
  // Java's trim() drops characters up to U+0020, and its \s is [ \t\n\x0B\f\r].
  return /[^\x00-\x20]/.test(body.subject) && /[^\x00-\x20]/.test(body.message)
    && /^[^@ \t\n\x0b\f\r]+@[^@ \t\n\x0b\f\r]+\.[^@ \t\n\x0b\f\r]+$/.test(body.email);
}

async function contact(req, res, dir) {
  const pathname = new URL(req.url, 'https://contact-api.example').pathname;
  const buffer = await readBody(req, 16384);
  const answer = (status, code, headers) => sendJson(res, status, { ok: status === 202, code }, headers);
  if (pathname !== '/kontakt/anfrage') return answer(404, 'NOT_FOUND');
  if (req.method !== 'POST') return answer(405, 'METHOD_NOT_ALLOWED', { Allow: 'POST' });
  const now = Date.now();
  while (recent.length && recent[0] <= now - WINDOW_MS) recent.shift();
  recent.push(now);
  if (recent.length > MAX_IN_WINDOW) {
    const wait = Math.ceil((recent[recent.length - MAX_IN_WINDOW] + WINDOW_MS - now) / 1000);
    return answer(429, 'RATE_LIMIT', { 'Retry-After': String(Math.max(1, wait)) });
  }
  if (req.headers['x-ln55-contact'] !== '1') return answer(403, 'FORBIDDEN');
  if (buffer === null) return answer(413, 'INVALID_FIELDS');
  if (!isJsonType(req)) return answer(415, 'UNSUPPORTED_MEDIA_TYPE');
  const body = parseObject(buffer);
  if (!validContact(body)) return answer(400, 'INVALID_FIELDS');
  const line = { receivedAt: new Date(now).toISOString(), requestId: req.headers['x-request-id'] || null };
  for (const key of Object.keys(LIMITS)) line[key] = body[key];
  fs.mkdirSync(dir, { recursive: true });
  fs.appendFileSync(path.join(dir, 'contact.jsonl'), JSON.stringify(line) + '\n');
  return answer(202, 'ACCEPTED');
}

const TESTERLIVE = '/petapp/testerlive/';

function updates(req, res, dir) {
  const pathname = new URL(req.url, 'https://updates.sample-vendor.example').pathname;
  if (!pathname.startsWith(TESTERLIVE)) return sendJson(res, 404, { error: { code: 'NOT_FOUND' } });
  return serveFile(req, res, path.join(dir, 'updates'), pathname.slice(TESTERLIVE.length));
}

function downloads(req, res, dir) {
  const pathname = new URL(req.url, 'https://downloads.petapp-vendor.example').pathname;
  if (pathname !== '/petapp/status.json') return sendJson(res, 404, { error: { code: 'NOT_FOUND' } });
  const own = fs.existsSync(path.join(dir, 'status.json'));
  return serveFile(req, res, own ? dir : __dirname, 'status.json');
}

module.exports = { contact, downloads, updates };
