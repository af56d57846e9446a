// Mouse ID connections: saved contacts, incoming connection requests (accepted with files chosen
// for them, or declined), this device's own requests (joined once accepted) and the invitations
// sent to it (joined); a contact can be asked for files, or sent the invite this device hosts.
"use strict";
const FlashConnectionsUi = {
  // The contact's first device that takes files.
  async device(accountId) {
    const found = await MouseFlash.call("account-devices", { accountId });
    const device = found.devices.find((item) => item.capabilities.includes("files"));
    if (!device) throw new Error("No device of this contact takes files");
    return device.deviceId;
  },
  // Asks the contact to send files here.
  async ask(accountId) {
    const deviceId = await this.device(accountId);
    return MouseFlash.call("account-request-create", { accountId, deviceId, purpose: "files", intent: "receive" });
  },
  // Sends the contact the invite this device hosts.
  async invite(accountId, invite) {
    return MouseFlash.call("account-send", { accountId, deviceId: await this.device(accountId), invite });
  },
  // Announces this device as listening, then takes the invitations sent to it.
  async incoming() {
    await MouseFlash.call("account-presence");
    return MouseFlash.call("account-incoming");
  },
  // page: invite() gives the invite this device hosts, accept(requestId) hosts one for a request,
  // join(invite, requestId) joins one.
  async show(root, config, text, report, page) {
    if (!config.account) return;
    const row = (label, ...buttons) => {
      const line = document.createElement("div");
      line.className = "row";
      const name = document.createElement("span");
      name.textContent = label;
      line.append(name, ...buttons);
      return line;
    };
    const button = (label, className, action) => {
      const element = document.createElement("button");
      element.textContent = label;
      element.className = className;
      element.onclick = () => action().catch((error) => report(error.message, null, true));
      return element;
    };
    // The server hands each invitation out once; it stays offered until it expires.
    let invitations = [];
    const render = async () => {
      // Invitations are kept as soon as they come, even when another list fails to load.
      const [contacts, requests] = await Promise.all([MouseFlash.call("list-contacts"), MouseFlash.call("account-requests"),
        this.incoming().then((received) => { invitations = invitations.concat(received.invitations); })]);
      invitations = invitations.filter((item) => item.expiresAt > Date.now());
      const join = (invite, requestId) => button(text("Подключиться", "Join"), "accept", () => page.join(invite, requestId));
      const rows = contacts.map((contact) => row(contact.name || String(contact.accountId),
        button(text("Попросить файлы", "Ask for files"), "accept", () => this.ask(contact.accountId).then(render)),
        button(text("Отправить приглашение", "Send invite"), "accept", async () => {
          const current = page.invite();
          if (!current) throw new Error(text("Сначала создайте приглашение.", "Create an invite first."));
          await this.invite(contact.accountId, current);
        }),
        button(text("Убрать", "Remove"), "decline", () => MouseFlash.call("remove-contact", { accountId: contact.accountId }).then(render))));
      for (const request of requests.incoming) {
        const decide = (decision, invite) => MouseFlash.call("account-request-decision", { requestId: request.requestId, decision, invite }).then(render);
        rows.push(row(request.peer && request.peer.name || request.requestId,
          button(text("Принять", "Accept"), "accept", async () => decide("accept", await page.accept(request.requestId))),
          button(text("Отклонить", "Decline"), "decline", () => decide("decline"))));
      }
      for (const request of requests.outgoing) {
        rows.push(row(`${request.peer.name} · ${request.status}`,
          ...(request.status === "accepted" && request.responseInvite ? [join(request.responseInvite, request.requestId)] : [])));
      }
      for (const item of invitations) rows.push(row(item.peer.name, join(item.invite)));
      root.replaceChildren(...rows);
    };
    render().catch(() => {});
    // While the page is open it listens for invitations and for answers to its requests.
    setInterval(() => render().catch(() => {}), 5000);
  },
};
