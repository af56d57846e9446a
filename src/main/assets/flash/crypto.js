// Invites and sealed signal envelopes. The invite carries the room, its join token, the attempt
// and a 32-byte secret; envelopes are AES-GCM under a key derived from that secret with HKDF.
"use strict";
const FlashCrypto = {
  random(length) { return crypto.getRandomValues(new Uint8Array(length)); },
  b64(bytes) { let text = ""; for (const byte of bytes) text += String.fromCharCode(byte); return btoa(text); },
  un64(text) { return Uint8Array.from(atob(text), (c) => c.charCodeAt(0)); },
  utf8(text) { return new TextEncoder().encode(text); },
  async sha256(text) {
    const digest = new Uint8Array(await crypto.subtle.digest("SHA-256", FlashCrypto.utf8(text)));
    return Array.from(digest, (b) => b.toString(16).padStart(2, "0")).join("");
  },
  invite(fields) { return "mouse-flash://join#" + FlashCrypto.b64(FlashCrypto.utf8(JSON.stringify(fields))); },
  parseInvite(text) {
    if (!text.startsWith("mouse-flash://join#")) throw new Error("Not a Flash invite");
    const fields = JSON.parse(new TextDecoder().decode(FlashCrypto.un64(text.slice(19).trim())));
    if (fields.v !== 1) throw new Error("Unsupported invite");
    return fields;
  },
  async key(secret, roomId) {
    const material = await crypto.subtle.importKey("raw", FlashCrypto.un64(secret), "HKDF", false, ["deriveKey"]);
    return crypto.subtle.deriveKey(
      { name: "HKDF", hash: "SHA-256", salt: FlashCrypto.un64(roomId), info: FlashCrypto.utf8("MouseFlashSignal:v1") },
      material, { name: "AES-GCM", length: 256 }, false, ["encrypt", "decrypt"]);
  },
  aad(envelope) { return FlashCrypto.utf8([envelope.roomId, envelope.attemptId, envelope.fromRole, envelope.seq].join("|")); },
  async seal(key, header, message) {
    const iv = FlashCrypto.random(12);
    const envelope = { v: 1, ...header, iv: FlashCrypto.b64(iv) };
    const sealed = await crypto.subtle.encrypt({ name: "AES-GCM", iv, additionalData: FlashCrypto.aad(envelope) }, key, FlashCrypto.utf8(JSON.stringify(message)));
    envelope.ciphertext = FlashCrypto.b64(new Uint8Array(sealed));
    return envelope;
  },
  async open(key, envelope) {
    const plain = await crypto.subtle.decrypt(
      { name: "AES-GCM", iv: FlashCrypto.un64(envelope.iv), additionalData: FlashCrypto.aad(envelope) },
      key, FlashCrypto.un64(envelope.ciphertext));
    return JSON.parse(new TextDecoder().decode(plain));
  },
};
