/*
 * STAND-IN for the WebRTC signalling host, the maker's service, which cannot be had.
 * A Socket.IO server that relays between the peers of a room as the program's SignalingClient
 * expects, and serves the streamer page (streamer.html) at "/".
 *
 *   node stubs/webrtc/signaling-server.js PORT
 *
 * Protocol: a peer emits "join" ({roomName, userName} or {userId, licenseKey}); it gets "inbox"
 * {what: "id", id}; once a room holds two peers each gets {what: "connected", id: <its own id>}.
 * Whatever a peer emits as "outbox" reaches the other peers of its room as "inbox"
 * {what: "message", id: <sender>, data: <the message as a JSON string>}.
 */
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 3000);
const page = path.join(__dirname, 'streamer.html');

const server = http.createServer((req, res) => {
    if (req.url === '/' || req.url.startsWith('/?')) {
        res.writeHead(200, { 'Content-Type': 'text/html' });
        fs.createReadStream(page).pipe(res);
    } else {
        res.writeHead(404);
        res.end();
    }
});

const io = new Server(server, { cors: { origin: '*' } });

io.on('connection', (socket) => {
    let room = null;
    socket.on('join', (msg) => {
        room = (msg && (msg.roomName || msg.userId)) || null;
        if (!room) {
            socket.emit('exception', 'join needs roomName or userId');
            return;
        }
        socket.join(room);
        socket.emit('inbox', { what: 'id', id: socket.id });
        const peers = io.sockets.adapter.rooms.get(room);
        console.log(`join ${socket.id} room ${room} (${peers.size} peers)`);
        if (peers.size >= 2) {
            for (const id of peers) {
                io.to(id).emit('inbox', { what: 'connected', id });
            }
        }
    });
    socket.on('outbox', (data) => {
        if (room) {
            const text = typeof data === 'string' ? data : JSON.stringify(data);
            console.log(`message ${socket.id} -> ${room}: ${text.slice(0, 60)}`);
            socket.to(room).emit('inbox', { what: 'message', id: socket.id, data: text });
        }
    });
    socket.on('disconnect', () => console.log(`leave ${socket.id}`));
});

server.listen(port, '127.0.0.1', () => console.log(`signalling stand-in on port ${port}`));
