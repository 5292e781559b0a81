// Stand-in for the support-chat server (the real one is not here): the HTTP calls of
// com.alvolor.helpchatter.ServerApiHelper and the socket.io events of SocketClient, with everything
// held in memory, plus an operator side over HTTP through which a run or a test acts as the agent.
// App info and FAQ entries come from data.json. Start: node server.js (PORT, default 8731).
'use strict';
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const data = require(path.join(__dirname, 'data.json'));
const devices = new Map();
const uploads = [];
let lastTimestamp = 0;

function device(deviceId, bundleId) {
  if (!devices.has(deviceId)) {
    devices.set(deviceId, { bundleId, metadata: [], messages: [], events: [], ratings: [], pushOpens: 0, typing: 0 });
  }
  const found = devices.get(deviceId);
  if (bundleId) found.bundleId = bundleId;
  return found;
}

// Server timestamps double as message ids, so each one is new.
function timestamp() {
  lastTimestamp = Math.max(Date.now(), lastTimestamp + 1);
  return lastTimestamp;
}

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('end', () => resolve(Buffer.concat(chunks)));
  });
}

function send(res, status, body, type = 'application/json') {
  res.writeHead(status, { 'Content-Type': type });
  res.end(type === 'application/json' ? JSON.stringify(body) : body);
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const query = Object.fromEntries(url.searchParams);
  const raw = await readBody(req);
  let body = {};
  if (req.headers['content-type'] === 'application/json' && raw.length) {
    try { body = JSON.parse(raw.toString('utf8')); } catch (e) { return send(res, 400, { error: 'bad json' }); }
  }
  const route = req.method + ' ' + url.pathname;
  const who = device(body.deviceId || query.deviceId || '', body.bundleId || query.bundleId);

  switch (route) {
    case 'POST /api/metadata':
      who.metadata.push(body);
      return send(res, 200, { ok: true });
    case 'GET /api/app-info':
      return send(res, 200, data.appInfo);
    case 'GET /api/faq':
      return send(res, 200, data.faq);
    case 'GET /api/messages': {
      let rows = who.messages;
      if (query.since !== undefined) rows = rows.filter((m) => m.timestamp >= Number(query.since));
      if (query.before !== undefined) rows = rows.filter((m) => m.timestamp < Number(query.before));
      return send(res, 200, rows);
    }
    case 'POST /api/rating': {
      const row = who.messages.find((m) => m.id === body.messageId);
      if (!row) return send(res, 404, { error: 'no such message' });
      row.surveyStatus = body.chatSurvey.status;
      who.ratings.push(body);
      return send(res, 200, { ok: true });
    }
    case 'POST /api/events':
      who.events.push({ name: body.name, attributes: body.attributes });
      return send(res, 200, { ok: true });
    case 'POST /api/push-open':
      who.pushOpens++;
      return send(res, 200, { ok: true });
    case 'POST /api/upload': {
      uploads.push({ type: req.headers['content-type'], bytes: raw });
      const address = `http://${req.headers.host}/uploads/${uploads.length - 1}/${encodeURIComponent(query.name || 'file')}`;
      return send(res, 200, { url: address });
    }
    case 'POST /operator/message': {
      const row = {
        id: 0, timestamp: 0, sender: 'agent', type: body.type || 'text', text: body.text || '', url: body.url || '',
        video: body.video || '', author: body.author || 'Agent', askState: body.askState || 0,
        surveyStatus: body.surveyStatus || 0, chatSurvey: body.chatSurvey || '',
      };
      row.id = row.timestamp = timestamp();
      who.messages.push(row);
      io.to(body.deviceId).emit('message', row);
      return send(res, 200, row);
    }
    case 'POST /operator/typing':
      io.to(body.deviceId).emit('typing', { accountName: body.accountName, bundleId: who.bundleId, deviceId: body.deviceId });
      return send(res, 200, { ok: true });
    case 'GET /operator/state':
      return send(res, 200, who);
    default: {
      const upload = url.pathname.match(/^\/uploads\/(\d+)\//);
      if (req.method === 'GET' && upload && uploads[upload[1]]) {
        return send(res, 200, uploads[upload[1]].bytes, uploads[upload[1]].type);
      }
      return send(res, 404, { error: 'not found' });
    }
  }
});

const io = new Server(server);
io.on('connection', (socket) => {
  const { bundleId, deviceId } = socket.handshake.query;
  const who = device(deviceId, bundleId);
  socket.join(deviceId);
  socket.on('message', (message, ack) => {
    const row = {
      id: 0, timestamp: 0, sender: 'client', type: message.type, text: message.text, url: message.url,
      video: message.type === 'video' ? message.url : '', author: '', askState: 0, surveyStatus: 0, chatSurvey: '',
    };
    row.id = row.timestamp = timestamp();
    who.messages.push(row);
    if (typeof ack === 'function') ack(row.type === 'video' ? { timestamp: row.timestamp, video: row.video } : { timestamp: row.timestamp });
  });
  socket.on('typing', () => { who.typing++; });
});

server.listen(Number(process.env.PORT || 8731), () => {
  console.log(`helpchatter server stand-in listening on ${server.address().port}`);
});
