// One transfer between two devices. Signal messages are sealed with the invite's secret; the
// devices prove their identities over them, then open a WebRTC data channel (the config's STUN
// servers) on which the sender's blocks, read through the app, are written by the receiver's app.
"use strict";
const PART = 48 * 1024;
const sleep = (ms) => new Promise((resolve) => setTimeout(resolve, ms));

class FlashSession {
  constructor(config, role, room, invite, report, requestId = null) {
    this.config = config;
    this.role = role;
    this.room = room;
    this.invite = invite;
    this.report = report;
    this.seq = 0;
    this.after = 0;
    this.peer = null;
    this.closed = false;
    this.ice = [];
    this.queue = Promise.resolve();
    this.source = null;
    this.requestId = requestId;
  }

  async start() {
    this.key = await FlashCrypto.key(this.invite.secret, this.invite.roomId);
    await this.send({ type: "hello", identity: this.config.device, certificate: this.config.account ? this.config.account.certificate : null });
    this.poll();
  }

  async send(message) {
    const header = { roomId: this.invite.roomId, attemptId: this.invite.attemptId, fromRole: this.role, seq: ++this.seq };
    const envelope = await FlashCrypto.seal(this.key, header, message);
    await MouseFlash.call("signal", { operation: "send", signalId: this.room.signalId, envelope });
  }

  async poll() {
    while (!this.closed) {
      try {
        const reply = await MouseFlash.call("signal", { operation: "poll", signalId: this.room.signalId, after: this.after });
        this.after = reply.cursor;
        for (const item of reply.messages) await this.signal(await FlashCrypto.open(this.key, item.envelope));
      } catch (error) {
        this.report(error.message, null, true);
      }
      await sleep(1000);
    }
  }

  transcript() {
    const host = this.role === "host" ? this.config.device : this.peer;
    const join = this.role === "host" ? this.peer : this.config.device;
    return FlashCrypto.sha256(["MouseFlashTranscript:v1", this.invite.roomId, this.invite.attemptId,
      host.deviceId, host.publicKey, join.deviceId, join.publicKey].join("|"));
  }

  async signal(message) {
    if (message.type === "hello" && !this.peer) {
      this.peer = message.identity;
      this.peerCertificate = message.certificate || null;
      const signed = await MouseFlash.call("identity-sign", { transcriptHash: await this.transcript() });
      await this.send({ type: "proof", signature: signed.signature });
    } else if (message.type === "proof" && this.peer) {
      await MouseFlash.call("identity-verify", { identity: this.peer, transcriptHash: await this.transcript(), signature: message.signature });
      // The peer's Mouse ID (none for a guest) must be the proven device's; a connection request
      // this session answers is then bound to it.
      await MouseFlash.call("account-verify", { certificate: this.peerCertificate, identity: this.peer });
      if (this.requestId) {
        await MouseFlash.call("account-request-bind", { requestId: this.requestId, peerDeviceId: this.peer.deviceId, transcriptHash: await this.transcript() });
      }
      this.report(this.peer.name);
      if (this.role === "host") await this.connect();
    } else if (message.type === "offer") {
      this.peerConnection();
      await this.pc.setRemoteDescription(message.sdp);
      await this.pc.setLocalDescription(await this.pc.createAnswer());
      await this.send({ type: "answer", sdp: this.pc.localDescription.toJSON() });
      await this.flushIce();
    } else if (message.type === "answer") {
      await this.pc.setRemoteDescription(message.sdp);
      await this.flushIce();
    } else if (message.type === "ice") {
      this.ice.push(message.candidate);
      if (this.pc && this.pc.remoteDescription) await this.flushIce();
    }
  }

  async flushIce() {
    for (const candidate of this.ice.splice(0)) await this.pc.addIceCandidate(candidate);
  }

  peerConnection() {
    this.pc = new RTCPeerConnection({ iceServers: this.config.stunServers });
    this.pc.onicecandidate = (event) => { if (event.candidate) this.send({ type: "ice", candidate: event.candidate.toJSON() }); };
    this.pc.ondatachannel = (event) => this.attach(event.channel);
  }

  async connect() {
    this.peerConnection();
    this.attach(this.pc.createDataChannel("flash", { ordered: true }));
    await this.pc.setLocalDescription(await this.pc.createOffer());
    await this.send({ type: "offer", sdp: this.pc.localDescription.toJSON() });
  }

  attach(channel) {
    this.channel = channel;
    channel.onopen = () => {
      if (this.source) this.post({ t: "manifest", manifest: this.source.manifest, manifestHash: this.source.manifestHash });
    };
    // Messages are handled one after another, in the order they came.
    channel.onmessage = (event) => {
      this.queue = this.queue.then(() => this.data(JSON.parse(event.data))).catch((error) => this.fail(error));
    };
  }

  post(message) { this.channel.send(JSON.stringify(message)); }

  async data(message) {
    if (message.t === "manifest") {
      this.report("…");
      // A transfer this device saved from the same peer continues where it stopped.
      const saved = await MouseFlash.call("list-resumable");
      const resume = saved.receive.some((item) => item.transferId === message.manifest.transferId
        && item.manifestHash === message.manifestHash && item.peerDeviceId === this.peer.deviceId);
      const chosen = await MouseFlash.call("choose-destination",
        { peerDeviceId: this.peer.deviceId, manifest: message.manifest, manifestHash: message.manifestHash, resume });
      this.receiveId = chosen.receiveId;
      this.manifest = message.manifest;
      this.parts = new Map();
      this.completed = 0;
      this.transferred = chosen.offsets.reduce((sum, item) => sum + item.offset, 0);
      this.post({ t: "ready", offsets: chosen.offsets });
    } else if (message.t === "ready") {
      await this.sendFiles(message.offsets);
    } else if (message.t === "chunk") {
      await this.chunk(message);
    } else if (message.t === "file-done") {
      await MouseFlash.call("complete-file", { receiveId: this.receiveId, fileId: message.fileId, sha256: message.sha256 });
      if (++this.completed === this.manifest.files.length) {
        await MouseFlash.call("finish", { receiveId: this.receiveId });
        this.post({ t: "done" });
        await MouseFlash.call("transfer-session-closed", { receiveId: this.receiveId });
        this.close("✓");
      }
    } else if (message.t === "done") {
      await MouseFlash.call("finish", { sourceId: this.source.sourceId });
      await MouseFlash.call("transfer-session-closed", { sourceId: this.source.sourceId });
      this.close("✓");
    }
  }

  async progress(bytes, total) {
    this.report(null, total ? bytes / total : 1);
    await MouseFlash.call("transfer-status", { transferred: bytes, totalBytes: total });
  }

  async sendFiles(offsets) {
    const sourceId = this.source.sourceId;
    await MouseFlash.call("bind-peer", { sourceId, peerDeviceId: this.peer.deviceId });
    const total = this.source.manifest.totalBytes;
    let sent = offsets.reduce((sum, item) => sum + item.offset, 0);
    for (const file of this.source.manifest.files) {
      let offset = (offsets.find((item) => item.id === file.id) || { offset: 0 }).offset;
      while (offset < file.size) {
        const length = Math.min(this.config.blockBytes, file.size - offset);
        const block = await MouseFlash.call("read-block", { sourceId, fileId: file.id, offset, length });
        const parts = Math.ceil(block.data.length / PART);
        for (let part = 0; part < parts; part++) {
          while (this.channel.bufferedAmount > 4 * 1024 * 1024) await sleep(20);
          this.post({ t: "chunk", fileId: file.id, offset, sha256: block.sha256, part, parts, data: block.data.slice(part * PART, (part + 1) * PART) });
        }
        offset += length;
        sent += length;
        await this.progress(sent, total);
      }
      const hash = await MouseFlash.call("source-hash", { sourceId, fileId: file.id });
      this.post({ t: "file-done", fileId: file.id, sha256: hash.sha256 });
    }
  }

  async chunk(message) {
    const key = message.fileId + ":" + message.offset;
    const parts = this.parts.get(key) || [];
    parts[message.part] = message.data;
    this.parts.set(key, parts);
    if (parts.filter((part) => part !== undefined).length < message.parts) return;
    this.parts.delete(key);
    const data = parts.join("");
    await MouseFlash.call("write-block", { receiveId: this.receiveId, fileId: message.fileId, offset: message.offset, data, sha256: message.sha256 });
    this.transferred += atob(data).length;
    await this.progress(this.transferred, this.manifest.totalBytes);
  }

  fail(error) {
    this.report(error.message, null, true);
    const selector = this.source ? { sourceId: this.source.sourceId } : this.receiveId ? { receiveId: this.receiveId } : null;
    if (selector) MouseFlash.call("pause", selector).catch(() => {});
    this.close(null);
  }

  close(text) {
    if (this.closed) return;
    this.closed = true;
    if (text) this.report(text, 1);
    MouseFlash.call("signal", { operation: "close", signalId: this.room.signalId }).catch(() => {});
    if (this.pc) this.pc.close();
  }
}
