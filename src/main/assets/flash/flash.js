// The page: send (choose files, create an invite) or receive (join an invite), with status.
"use strict";
(async () => {
  const $ = (id) => document.getElementById(id);
  const report = (message, progress, error) => {
    if (message !== null && message !== undefined) {
      $("status").textContent = message;
      $("status").classList.toggle("error", Boolean(error));
    }
    if (progress !== null && progress !== undefined) {
      $("progress").hidden = false;
      $("progress").value = progress;
    }
  };
  const run = (action) => () => action().catch((error) => report(error.message, null, true));
  let config;
  try {
    config = await MouseFlash.call("config");
  } catch (error) {
    report(error.message, null, true);
    return;
  }
  const text = (ru, en) => (config.locale === "ru" ? ru : en);
  document.body.classList.toggle("light", config.theme === "light");
  $("logo").append(FlashIcons.image("bolt", 24));
  $("choose").textContent = text("Выбрать файлы", "Choose files");
  $("invite").textContent = text("Создать приглашение", "Create invite");
  $("copy").textContent = text("Скопировать приглашение", "Copy invite");
  $("join").textContent = text("Подключиться", "Join");
  let source = null;
  const choose = async () => {
    source = await MouseFlash.call("choose-source");
    report(text(`Файлов: ${source.manifest.files.length}`, `Files: ${source.manifest.files.length}`));
    $("invite").disabled = false;
  };
  $("choose").onclick = run(choose);
  // Hosts a room for the chosen files and returns its invite; requestId binds the session to the
  // connection request it answers.
  const host = async (requestId) => {
    const room = await MouseFlash.call("signal", { operation: "create", broker: config.broker });
    const invite = {
      v: 1, broker: room.broker, roomId: room.roomId, joinToken: room.joinToken, expiresAt: room.expiresAt,
      secret: FlashCrypto.b64(FlashCrypto.random(32)), attemptId: FlashCrypto.b64(FlashCrypto.random(16)),
    };
    const link = FlashCrypto.invite(invite);
    $("invite-text").value = link;
    $("invite-text").hidden = $("copy").hidden = false;
    const session = new FlashSession(config, "host", room, invite, report, requestId);
    session.source = source;
    await session.start();
    return link;
  };
  $("invite").onclick = run(() => host());
  $("copy").onclick = run(() => MouseFlash.call("copy-invite", { text: $("invite-text").value }));
  // Files of an interrupted transfer can be sent again from where the receiver stopped.
  MouseFlash.call("list-resumable").then((saved) => {
    for (const item of saved.send) {
      const button = document.createElement("button");
      button.textContent = text(`Продолжить передачу (файлов: ${item.fileCount})`, `Resume transfer (${item.fileCount} files)`);
      button.onclick = run(async () => {
        source = await MouseFlash.call("resume-source", { transferId: item.transferId });
        report(text(`Файлов: ${source.manifest.files.length}`, `Files: ${source.manifest.files.length}`));
        $("invite").disabled = false;
      });
      $("resumable").append(button);
    }
  }).catch((error) => report(error.message, null, true));
  const join = async (link, requestId) => {
    const invite = FlashCrypto.parseInvite(link);
    const room = await MouseFlash.call("signal", { operation: "join", broker: invite.broker, roomId: invite.roomId, joinToken: invite.joinToken });
    await new FlashSession(config, "join", room, invite, report, requestId).start();
  };
  $("join").onclick = run(() => join($("join-text").value));
  FlashConnectionsUi.show($("connections"), config, text, report, {
    invite: () => $("invite-text").value || null,
    // Accepting a request for files sends the files chosen now, through an invite hosted for it.
    accept: async (requestId) => { await choose(); return host(requestId); },
    join,
  });
})();
