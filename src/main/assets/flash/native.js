// The bridge to the app: MouseFlashBridge.post({id, action, payload}); the app answers through
// MouseFlashReply(id, payload, error) and reports the background state through MouseFlashBackground.
"use strict";
const MouseFlash = (() => {
  let next = 1;
  const waiting = new Map();
  window.MouseFlashReply = (id, payload, error) => {
    const call = waiting.get(id);
    if (!call) return;
    waiting.delete(id);
    if (error === null) call.resolve(payload);
    else call.reject(new Error(typeof error === "string" ? error : error.message || "Flash error"));
  };
  window.MouseFlashBackground = (active) => { MouseFlash.background = active; };
  return {
    background: false,
    call(action, payload = {}) {
      const id = next++;
      return new Promise((resolve, reject) => {
        waiting.set(id, { resolve, reject });
        MouseFlashBridge.post(JSON.stringify({ id, action, payload }));
      });
    },
  };
})();
