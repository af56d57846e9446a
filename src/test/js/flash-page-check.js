// Runs the Flash page's transfer logic (assets/flash/crypto.js, transfer.js, connection-ui.js) in
// Node: two devices exchange sealed signal messages with real WebCrypto, prove identities and move
// two files over a fake data channel through a fake app bridge that checks every block and file
// hash, each verifying the other's account; then a saved receive resumes at its offsets, bound to
// the connection request it answers, and a contact is asked for files and sent the invite; last the
// connections list accepts a request with the invite hosted for it, and joins an accepted request of
// its own and an invitation that a later poll brings.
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
let saved = null;  // the receiver's saved transfer, when one is resumed
const calls = [], reads = [], checks = [];
let requests = null;  // what account-requests lists
const inbox = [], decisions = [];  // invitations for account-incoming; decisions sent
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
      case "list-resumable": return { send: [], receive: saved ? [saved] : [] };
      case "choose-destination":
        if (Boolean(saved) !== p.resume) throw new Error("resume " + p.resume);
        return { receiveId: "r", folderName: "x", offsets: [{ id: "fa", offset: 0 }, { id: "fb", offset: saved ? 1048576 : 0 }] };
      case "bind-peer": return { ok: true };
      case "read-block": { reads.push(p.fileId + "@" + p.offset); const f = p.fileId === "fa" ? files.a : files.b; const bytes = f.subarray(p.offset, p.offset + p.length); return { data: bytes.toString("base64"), sha256: sha(bytes) }; }
      case "source-hash": return { sha256: sha(p.fileId === "fa" ? files.a : files.b) };
      case "write-block": { const bytes = Buffer.from(p.data, "base64"); if (sha(bytes) !== p.sha256) throw new Error("block hash"); written[p.fileId].push(bytes); return { ok: true }; }
      case "complete-file": { const all = Buffer.concat(written[p.fileId]); if (sha(all) !== p.sha256) throw new Error("file hash"); return { ok: true }; }
      case "finish": case "transfer-session-closed": finished.push(role + ":" + action); return { ok: true };
      case "account-devices": calls.push(action); return { accountId: p.accountId, devices: [{ deviceId: "D", capabilities: ["screen"] }, { deviceId: "E", capabilities: ["files"] }] };
      case "account-request-create": case "account-send": calls.push(action + ":" + p.accountId + ":" + p.deviceId + ":" + (p.intent || p.invite)); return { ok: true };
      case "account-verify": if (p.certificate !== "cert-" + p.identity.deviceId) throw new Error("bad certificate"); checks.push(role + ":verify:" + p.identity.deviceId); return null;
      case "account-request-bind": checks.push(role + ":bind:" + p.requestId + ":" + p.peerDeviceId + ":" + p.transcriptHash); return { ok: true };
      case "list-contacts": return [];
      case "account-requests": return requests;
      case "account-incoming": return { invitations: inbox.splice(0) };
      case "account-request-decision": decisions.push(JSON.stringify(p)); return { requestId: p.requestId, status: "accepted" };
      default: return { ok: true };
    }
  };
  const context = { console, setTimeout, atob, btoa, TextEncoder, TextDecoder, crypto: globalThis.crypto, RTCPeerConnection: FakePC, Promise, JSON, Uint8Array, Array, String, Math, Map, Error, Boolean, Date };
  // The list's rows are plain objects; its poll runs when the check calls context.tick.
  context.document = { createElement: () => ({ append(...children) { this.children = children; } }) };
  context.setInterval = (poll) => { context.tick = poll; };
  context.MouseFlash = { call: (a, p = {}) => bridge(a, JSON.parse(JSON.stringify(p))) };
  vm.createContext(context);
  for (const f of ["crypto.js", "transfer.js", "connection-ui.js"]) vm.runInContext(fs.readFileSync(dir + f, "utf8") + "\nfor (const name of ['FlashSession', 'FlashCrypto', 'FlashConnectionsUi']) if (typeof globalThis[name] === 'undefined') try { this[name] = eval(name); } catch (e) {}", context);
  context.config = { device: identity, account: { certificate: "cert-" + id }, stunServers: [], blockBytes: 1048576 };
  return context;
}
async function transfer(requestId) {
  // A saved receive already holds the second file's first block.
  finished = []; written.fa = []; written.fb = saved ? [files.b.subarray(0, 1048576)] : []; reads.length = 0;
  rooms.host = []; rooms.join = []; pcs.length = 0;
  const host = device("host", "A"), join = device("join", "B");
  const invite = { v: 1, roomId: Buffer.alloc(16, 1).toString("base64"), attemptId: Buffer.alloc(16, 2).toString("base64"), secret: Buffer.alloc(32, 3).toString("base64") };
  const report = (who) => (m, p, e) => { if (e) console.log(who, "ERROR", m); };
  const text = host.FlashCrypto.invite({ ...invite, broker: "b", joinToken: "j", expiresAt: 1 });
  const parsed = join.FlashCrypto.parseInvite(text);
  const hs = new host.FlashSession(host.config, "host", { signalId: "h" }, invite, report("host"), requestId);
  hs.source = { sourceId: "s", manifest, manifestHash: "m" };
  const js = new join.FlashSession(join.config, "join", { signalId: "j" }, parsed, report("join"), requestId);
  await hs.start(); await js.start();
  for (let i = 0; i < 100 && finished.length < 4; i++) await new Promise((r) => setTimeout(r, 200));
  return host;
}
(async () => {
  await transfer();
  const whole = finished.length === 4 && Buffer.concat(written.fa).equals(files.a) && Buffer.concat(written.fb).equals(files.b)
    && checks.sort().join() === "host:verify:B,join:verify:A";
  console.log(whole ? "the page sent both files between verified accounts" : "FAILED", finished, checks);
  // The receiver saved this transfer from A: it resumes, and the second file continues at its offset.
  saved = { transferId: "t", manifestHash: "m", peerDeviceId: "A", totalBytes: manifest.totalBytes, fileCount: 2 };
  checks.length = 0;
  const page = await transfer("R");
  const binds = checks.filter((item) => item.includes(":bind:")).sort();
  const bound = binds.length === 2 && binds[0].startsWith("host:bind:R:B:") && binds[1].startsWith("join:bind:R:A:")
    && binds[0].split(":")[4] === binds[1].split(":")[4];
  const resumed = finished.length === 4 && Buffer.concat(written.fb).equals(files.b) && !reads.includes("fb@0") && bound;
  console.log(resumed ? "the page resumed the saved transfer, bound to its request" : "FAILED to resume", finished, checks);
  // A contact's device that takes files is asked for files and sent the invite.
  await page.FlashConnectionsUi.ask(7);
  await page.FlashConnectionsUi.invite(7, "mouse-flash://join#x");
  const asked = JSON.stringify(calls) === JSON.stringify(["account-devices", "account-request-create:7:E:receive", "account-devices", "account-send:7:E:mouse-flash://join#x"]);
  console.log(asked ? "the page asked a contact and sent the invite" : "FAILED", calls);
  // The connections list: Olga's request is accepted with the invite hosted for it, Yan's answer to
  // this device's request is joined, and so is Ann's invitation once a poll brings it.
  requests = { incoming: [{ requestId: "R1", peer: { name: "Olga" } }],
    outgoing: [{ requestId: "R2", status: "accepted", responseInvite: "inv-2", peer: { name: "Yan" } }, { requestId: "R3", status: "pending", peer: { name: "Lev" } }] };
  const root = { replaceChildren(...rows) { this.rows = rows; } }, joined = [];
  const list = { invite: () => null, accept: async (id) => id === "R1" ? "inv-1" : null, join: async (invite, id) => { joined.push(invite + ":" + id); } };
  page.FlashConnectionsUi.show(root, { account: {} }, (ru, en) => en, (m) => console.log("list ERROR", m), list);
  const click = async (name, label) => root.rows.find((r) => r.children[0].textContent.startsWith(name)).children.find((b) => b.textContent === label).onclick();
  for (let i = 0; i < 50 && !root.rows; i++) await new Promise((r) => setTimeout(r, 20));
  inbox.push({ invitationId: "I", invite: "inv-3", expiresAt: Date.now() + 60000, peer: { name: "Ann" } });
  await page.tick();
  for (let i = 0; i < 50 && !root.rows.some((r) => r.children[0].textContent === "Ann"); i++) await new Promise((r) => setTimeout(r, 20));
  await click("Olga", "Accept"); await click("Yan", "Join"); await click("Ann", "Join");
  const listed = decisions.join() === JSON.stringify({ requestId: "R1", decision: "accept", invite: "inv-1" })
    && joined.join() === "inv-2:R2,inv-3:undefined" && root.rows.find((r) => r.children[0].textContent === "Lev · pending").children.length === 1;
  console.log(listed ? "the list accepted a request and joined an answer and an invitation" : "FAILED", decisions, joined);
  process.exit(whole && resumed && asked && listed ? 0 : 1);
})();
