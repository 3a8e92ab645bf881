// Stand-in for the remote screen signaling server: rooms on 127.0.0.1 at the port given as the
// first argument. GET /sse?room=&role= is an SSE stream whose first event is {"type":"joined"},
// then every JSON that another member of the room POSTs to /send?room=&role=.
'use strict';
const http = require('http');

const rooms = new Map(); // room -> Set of { role, res } for the open SSE streams

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const room = url.searchParams.get('room') || '';
  const role = url.searchParams.get('role') || '';
  if (req.method === 'GET' && url.pathname === '/sse') {
    res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache' });
    res.write('data: {"type":"joined"}\n\n');
    const member = { role, res };
    if (!rooms.has(room)) rooms.set(room, new Set());
    rooms.get(room).add(member);
    const keepAlive = setInterval(() => res.write(':\n\n'), 15000);
    req.on('close', () => { clearInterval(keepAlive); rooms.get(room).delete(member); });
  } else if (req.method === 'POST' && url.pathname === '/send') {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      try {
        const line = JSON.stringify(JSON.parse(body));
        // The members of another role get the message; the sender's own stream does not.
        for (const member of rooms.get(room) || []) {
          if (member.role !== role) member.res.write(`data: ${line}\n\n`);
        }
        res.writeHead(200).end();
      } catch (e) {
        res.writeHead(400).end();
      }
    });
  } else {
    res.writeHead(404).end();
  }
}).listen(Number(process.argv[2]), '127.0.0.1');
