// Runs the Flash page's transfer logic (assets/flash/crypto.js and transfer.js) in Node: two devices
// exchange sealed signal messages with real WebCrypto, prove identities and move two files over a
// fake data channel through a fake app bridge that checks every block and file hash.
// Run: node src/test/js/flash-page-check.js
const vm = require("vm"), fs = require("fs"), nodeCrypto = require("crypto");
const dir = require("path").join(__dirname, "../../main/assets/flash/");
const sha = (buf) => nodeCrypto.createHash("sha256").update(buf).digest("hex");
const rooms = { host: [], join: [] };  // messages for each side
const pcs = [];
class FakeChannel { constructor() { this.bufferedAmount = 0; } send(text) { setTimeout(() => this.other.onmessage({ data: text }), 0); } }
class FakePC {
  constructor() { pcs.push(this); this.remoteDescription = null; }
  createDataChannel() { this.channel = new FakeChannel(); return this.channel; }
  async createOffer() { return { type: "offer", sdp: "o" }; }
  async createAnswer() { return { type: "answer", sdp: "a" }; }
  async setLocalDescription(d) { this.localDescription = { toJSON: () => d }; if (d.type === "offer") setTimeout(() => this.onicecandidate({ candidate: { toJSON: () => ({ c: 1 }) } }), 0); }
  async setRemoteDescription(d) {
    this.remoteDescription = d;
    if (d.type === "answer") { const other = pcs.find((p) => p !== this); const theirs = new FakeChannel(); this.channel.other = theirs; theirs.other = this.channel; other.ondatachannel({ channel: theirs }); setTimeout(() => { this.channel.onopen && this.channel.onopen(); theirs.onopen && theirs.onopen(); }, 0); }
  }
  async addIceCandidate() {}
  close() {}
}
const files = { a: Buffer.from("hello flash"), b: Buffer.alloc(3 * 1024 * 1024 + 5, 7) };
const manifest = { v: 1, transferId: "t", files: [{ id: "fa", path: "a.txt", size: files.a.length }, { id: "fb", path: "b.bin", size: files.b.length }], directories: [], totalBytes: files.a.length + files.b.length };
const written = { fa: [], fb: [] };
let finished = [];
function device(role, id) {
  const identity = { deviceId: id, publicKey: "pk-" + id, name: role };
  const other = role === "host" ? "join" : "host";
  const bridge = async (action, p) => {
    switch (action) {
      case "signal":
        if (p.operation === "send") { rooms[other].push(p.envelope); return { v: 1, cursor: 1 }; }
        if (p.operation === "poll") { const list = rooms[role].slice(p.after); return { v: 1, cursor: rooms[role].length, messages: list.map((e, i) => ({ cursor: p.after + i + 1, envelope: e })), peerJoined: true }; }
        return { closed: true };
      case "identity-sign": return { signature: "sig-" + id + "-" + p.transcriptHash, deviceId: id };
      case "identity-verify": if (p.signature !== "sig-" + p.identity.deviceId + "-" + p.transcriptHash) throw new Error("bad proof"); return { ok: true, deviceId: p.identity.deviceId };
      case "choose-destination": return { receiveId: "r", folderName: "x", offsets: [{ id: "fa", offset: 0 }, { id: "fb", offset: 0 }] };
      case "bind-peer": return { ok: true };
      case "read-block": { const f = p.fileId === "fa" ? files.a : files.b; const bytes = f.subarray(p.offset, p.offset + p.length); return { data: bytes.toString("base64"), sha256: sha(bytes) }; }
      case "source-hash": return { sha256: sha(p.fileId === "fa" ? files.a : files.b) };
      case "write-block": { const bytes = Buffer.from(p.data, "base64"); if (sha(bytes) !== p.sha256) throw new Error("block hash"); written[p.fileId].push(bytes); return { ok: true }; }
      case "complete-file": { const all = Buffer.concat(written[p.fileId]); if (sha(all) !== p.sha256) throw new Error("file hash"); return { ok: true }; }
      case "finish": case "transfer-session-closed": finished.push(role + ":" + action); return { ok: true };
      default: return { ok: true };
    }
  };
  const context = { console, setTimeout, atob, btoa, TextEncoder, TextDecoder, crypto: globalThis.crypto, RTCPeerConnection: FakePC, Promise, JSON, Uint8Array, Array, String, Math, Map, Error, Boolean };
  context.MouseFlash = { call: (a, p = {}) => bridge(a, JSON.parse(JSON.stringify(p))) };
  vm.createContext(context);
  for (const f of ["crypto.js", "transfer.js"]) vm.runInContext(fs.readFileSync(dir + f, "utf8") + "\nthis.FlashSession = typeof FlashSession !== 'undefined' ? FlashSession : this.FlashSession; this.FlashCrypto = typeof FlashCrypto !== 'undefined' ? FlashCrypto : this.FlashCrypto;", context);
  context.config = { device: identity, stunServers: [], blockBytes: 1048576 };
  return context;
}
(async () => {
  const host = device("host", "A"), join = device("join", "B");
  const invite = { v: 1, roomId: Buffer.alloc(16, 1).toString("base64"), attemptId: Buffer.alloc(16, 2).toString("base64"), secret: Buffer.alloc(32, 3).toString("base64") };
  const report = (who) => (m, p, e) => { if (e) console.log(who, "ERROR", m); };
  const text = host.FlashCrypto.invite({ ...invite, broker: "b", joinToken: "j", expiresAt: 1 });
  const parsed = join.FlashCrypto.parseInvite(text);
  const hs = new host.FlashSession(host.config, "host", { signalId: "h" }, invite, report("host"));
  hs.source = { sourceId: "s", manifest, manifestHash: "m" };
  const js = new join.FlashSession(join.config, "join", { signalId: "j" }, parsed, report("join"));
  await hs.start(); await js.start();
  for (let i = 0; i < 100 && finished.length < 4; i++) await new Promise((r) => setTimeout(r, 200));
  const ok = finished.length === 4 && Buffer.concat(written.fa).equals(files.a) && Buffer.concat(written.fb).equals(files.b);
  console.log(ok ? "the page sent both files" : "FAILED", finished);
  process.exit(ok ? 0 : 1);
})();
