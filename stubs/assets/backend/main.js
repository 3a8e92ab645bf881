// Stand-in for the backend (the real one is another product): listens on
// 127.0.0.1:RILO_BRIDGE_PORT, refuses a request without RILO_BRIDGE_TOKEN, and answers a small
// page with RILO_APP_VERSION and the printers of RILO_DATA_DIR/native-printers.json.
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const env = process.env;
const escape = (s) => String(s).replace(/[&<>"]/g, (c) => `&#${c.charCodeAt(0)};`);

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (url.searchParams.get('token') !== env.RILO_BRIDGE_TOKEN) {
    res.writeHead(401, { 'Content-Type': 'text/plain' });
    return res.end('unauthorized');
  }
  let printers = [];
  try {
    printers = JSON.parse(fs.readFileSync(path.join(env.RILO_DATA_DIR, 'native-printers.json'), 'utf8'));
  } catch (e) { /* not written yet */ }
  const items = printers.map((p) => `<li>${escape(p.name)} : 127.0.0.1:${p.port}</li>`).join('');
  res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
  res.end(`<!doctype html><meta charset="utf-8"><title>RiLoPOS Neo</title>` +
    `<h1>RiLoPOS Neo ${escape(env.RILO_APP_VERSION)}</h1><ul>${items}</ul>`);
}).listen(Number(env.RILO_BRIDGE_PORT), '127.0.0.1');
