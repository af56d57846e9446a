// Blocks requests to the hosts of a small built-in list, unless blocking is off or the page's site
// is excluded. The app sends the settings over the "mouse_filters" port; each is acknowledged with
// its revision.
"use strict";

const BLOCKED = ["doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com",
  "google-analytics.com", "googletagmanager.com", "scorecardresearch.com", "adnxs.com", "criteo.com",
  "taboola.com", "outbrain.com", "an.yandex.ru", "mc.yandex.ru", "top-fwz1.mail.ru"];

let enabled = true;
let excluded = new Set();

function host(url) {
  try { return new URL(url).hostname.toLowerCase().replace(/\.$/, ""); } catch (e) { return ""; }
}

function listed(name, list) {
  for (const entry of list) if (name === entry || name.endsWith("." + entry)) return true;
  return false;
}

browser.webRequest.onBeforeRequest.addListener(details => {
  if (!enabled || details.type === "main_frame") return {};
  const site = host(details.documentUrl || details.originUrl || "");
  if (site && excluded.has(site)) return {};
  return {cancel: listed(host(details.url), BLOCKED)};
}, {urls: ["<all_urls>"]}, ["blocking"]);

const port = browser.runtime.connectNative("mouse_filters");
port.onMessage.addListener(message => {
  if (message.type === "settings") {
    enabled = message.enabled === true;
    excluded = new Set(message.hosts || []);
    port.postMessage({type: "ready", revision: message.revision});
  }
  // "page-insets" concerns the page's content scripts, which measure their own viewport.
});
port.postMessage({type: "hello"});
