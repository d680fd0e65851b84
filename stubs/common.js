// Helpers shared by the stand-ins (server.js, game-api.js, vendors.js): JSON answers, bounded
// request bodies and static files with HTTP Range support. Stands in for no server by itself.
'use strict';
const fs = require('fs');
const path = require('path');

function sendJson(res, status, body, headers = {}) {
  const text = JSON.stringify(body);
  res.writeHead(status, {
    'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': Buffer.byteLength(text),
    'Cache-Control': 'no-store',
    ...headers,
  });
  res.end(res.req.method === 'HEAD' ? undefined : text);
}

// Resolves to the whole body, or to null when it passed `limit` bytes (the rest is drained, so
// the client can finish sending and read the answer).
function readBody(req, limit) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (chunk) => {
      size += chunk.length;
      if (size <= limit) chunks.push(chunk);
    });
    req.on('end', () => resolve(size > limit ? null : Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

function isJsonType(req) {
  return /^application\/json\s*(;\s*charset=utf-8\s*)?$/i.test(req.headers['content-type'] || '');
}

// A JSON object, or null for anything else (invalid UTF-8, invalid JSON, arrays, scalars).
function parseObject(buffer) {
  try {
    const text = new TextDecoder('utf-8', { fatal: true }).decode(buffer);
    const value = JSON.parse(text);
    return value && typeof value === 'object' && !Array.isArray(value) ? value : null;
  } catch {
    return null;
  }
}

const TYPES = { '.json': 'application/json; charset=utf-8', '.apk': 'application/vnd.android.package-archive' };

// Serves root/<rel> for GET and HEAD. Every path segment must be a plain name, so nothing outside
// root can be reached. A single "bytes=a-b", "bytes=a-" or "bytes=-n" range gets a 206.
function serveFile(req, res, root, rel) {
  if (req.method !== 'GET' && req.method !== 'HEAD') {
    return sendJson(res, 405, { error: { code: 'METHOD_NOT_ALLOWED' } }, { Allow: 'GET, HEAD' });
  }
  const parts = rel.split('/');
  const base = path.resolve(root);
  const file = path.join(base, ...parts);
  let stat = null;
  if (parts.every((part) => /^[A-Za-z0-9_.-]{1,200}$/.test(part) && !/^\.+$/.test(part))
      && file.startsWith(base + path.sep)) {
    try { stat = fs.statSync(file); } catch { stat = null; }
  }
  if (!stat || !stat.isFile()) return sendJson(res, 404, { error: { code: 'NOT_FOUND' } });
  const size = stat.size;
  const headers = {
    'Content-Type': TYPES[path.extname(file)] || 'application/octet-stream',
    'Accept-Ranges': 'bytes',
    ETag: `"${size.toString(16)}-${Math.floor(stat.mtimeMs).toString(16)}"`,
    'Last-Modified': stat.mtime.toUTCString(),
    'Cache-Control': 'no-store',
  };
  let start = 0;
  let end = size - 1;
  let status = 200;
  const match = /^bytes=(\d*)-(\d*)$/.exec((req.headers.range || '').trim());
  const ifRange = req.headers['if-range'];
  if (match && (match[1] || match[2]) && (!ifRange || ifRange === headers.ETag)) {
    if (match[1]) {
      start = Number(match[1]);
      end = match[2] ? Math.min(Number(match[2]), size - 1) : size - 1;
    } else {
      start = Math.max(0, size - Number(match[2]));
    }
    if (match[2] && match[1] && Number(match[2]) < start) {
      start = 0; end = size - 1; // malformed range: ignored, the whole file follows
    } else if (start >= size || (!match[1] && Number(match[2]) === 0)) {
      res.writeHead(416, { 'Content-Range': `bytes */${size}`, 'Content-Length': 0 });
      return res.end();
    } else {
      status = 206;
      headers['Content-Range'] = `bytes ${start}-${end}/${size}`;
    }
  }
  headers['Content-Length'] = size === 0 ? 0 : end - start + 1;
  res.writeHead(status, headers);
  if (req.method === 'HEAD' || size === 0) return res.end();
  fs.createReadStream(file, { start, end }).on('error', () => res.destroy()).pipe(res);
}

module.exports = { sendJson, readBody, isJsonType, parseObject, serveFile };
