// Stands in for the app's four servers on the network: one HTTPS server on 127.0.0.1:443 that
// routes by Host header to game-api.js (game-api.example, HTTPS and wss) and vendors.js
// (contact-api.example, downloads.petapp-vendor.example, updates.sample-vendor.example).
// Environment: STANDINS_DIR holds key.pem/cert.pem (made by run.sh), contact.jsonl, status.json
// and updates/. STANDINS_PORT overrides the port.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');
const game = require('./game-api');
const vendors = require('./vendors');
const { sendJson } = require('./common');

const dir = path.resolve(process.env.STANDINS_DIR || path.join(__dirname, '..', 'target', 'standins'));
const port = Number(process.env.STANDINS_PORT || 443);

const hosts = {
  'game-api.example': (req, res) => game.handle(req, res),
  'contact-api.example': (req, res) => vendors.contact(req, res, dir),
  'downloads.petapp-vendor.example': (req, res) => vendors.downloads(req, res, dir),
  'updates.sample-vendor.example': (req, res) => vendors.updates(req, res, dir),
};
const hostOf = (req) => String(req.headers.host || '').toLowerCase().replace(/:443$/, '');

const server = https.createServer({
  key: fs.readFileSync(path.join(dir, 'key.pem')),
  cert: fs.readFileSync(path.join(dir, 'cert.pem')),
}, (req, res) => {
  const host = hostOf(req);
  res.on('finish', () => console.log(`${req.method} ${host}${req.url} ${res.statusCode}`));
  const route = hosts[host] || ((rq, rs) => sendJson(rs, 404, { error: { code: 'UNKNOWN_HOST' } }));
  Promise.resolve().then(() => route(req, res)).catch((error) => {
    console.error(error);
    if (res.headersSent) res.destroy();
    else sendJson(res, 500, { error: { code: 'STANDIN_ERROR' } });
  });
});

server.on('upgrade', (req, socket, head) => {
  socket.on('error', () => {});
  console.log(`UPGRADE ${hostOf(req)}${req.url}`);
  if (hostOf(req) === 'game-api.example') game.upgrade(req, socket, head);
  else socket.end('HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n');
});
server.on('tlsClientError', () => {});
server.on('error', (error) => { console.error(error.message); process.exit(1); });
server.listen(port, '127.0.0.1', () => console.log(`listening on 127.0.0.1:${port}`));
for (const signal of ['SIGINT', 'SIGTERM']) process.on(signal, () => process.exit(0));
