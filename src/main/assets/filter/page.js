// Content script: reports the page's top and bottom colours ("mouse_page_appearance") and
// measures a fixed menu along the page's bottom edge ("mouse_page_geometry") for the app.
"use strict";

function hex(color) {
  const parts = /rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?\)/.exec(color || "");
  if (!parts || parts[4] === "0") return null;
  return "#" + parts.slice(1, 4).map(v => Number(v).toString(16).padStart(2, "0")).join("");
}

function background(element, dark) {
  for (let node = element; node && node.nodeType === 1; node = node.parentElement) {
    const value = hex(getComputedStyle(node).backgroundColor);
    if (value) return value;
  }
  return dark ? "#1c1b22" : "#ffffff";
}

const appearance = browser.runtime.connectNative("mouse_page_appearance");
appearance.onMessage.addListener(message => {
  if (message.type === "close-page-appearance") { appearance.disconnect(); return; }
  if (message.type !== "page-appearance-config") return;
  const meta = document.querySelector('meta[name="theme-color"]');
  const themed = meta && /^#[0-9a-fA-F]{6}$/.test(meta.content) ? meta.content.toLowerCase() : null;
  const middle = innerWidth / 2;
  appearance.postMessage({
    type: "page-appearance",
    revision: message.revision,
    top: themed || background(document.elementFromPoint(middle, 1), message.dark),
    bottom: background(document.elementFromPoint(middle, innerHeight - 1), message.dark),
  });
});

function bottomMenu() {
  for (let node = document.elementFromPoint(innerWidth / 2, innerHeight - 1); node && node.nodeType === 1; node = node.parentElement) {
    const position = getComputedStyle(node).position;
    if (position === "fixed" || position === "sticky") return node.getBoundingClientRect();
  }
  return null;
}

const geometry = browser.runtime.connectNative("mouse_page_geometry");
let observed = null;
function measure() {
  if (!observed || !observed.enabled) return;
  const box = bottomMenu();
  geometry.postMessage({
    type: "bottom-menu", revision: observed.revision, found: box !== null,
    width: innerWidth, height: innerHeight,
    left: box ? Math.max(0, box.left) : 0, top: box ? Math.max(0, box.top) : 0,
    right: box ? box.right : 0, bottom: box ? box.bottom : 0,
  });
}
geometry.onMessage.addListener(message => {
  if (message.type === "close-bottom-menu") { observed = null; geometry.disconnect(); return; }
  if (message.type !== "observe-bottom-menu") return;
  observed = message;
  measure();
});
addEventListener("resize", measure);
