// Mouse ID connections: saved contacts and incoming connection requests, accepted or declined; a
// contact can be asked for files, or sent the invite this device hosts.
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
  async show(root, config, text, report, invite) {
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
    const render = async () => {
      const [contacts, requests] = await Promise.all([MouseFlash.call("list-contacts"), MouseFlash.call("account-requests")]);
      const rows = contacts.map((contact) => row(contact.name || String(contact.accountId),
        button(text("Попросить файлы", "Ask for files"), "accept", () => this.ask(contact.accountId).then(render)),
        button(text("Отправить приглашение", "Send invite"), "accept", async () => {
          const current = invite();
          if (!current) throw new Error(text("Сначала создайте приглашение.", "Create an invite first."));
          await this.invite(contact.accountId, current);
        }),
        button(text("Убрать", "Remove"), "decline", () => MouseFlash.call("remove-contact", { accountId: contact.accountId }).then(render))));
      for (const request of requests.incoming) {
        const decide = (decision) => () => MouseFlash.call("account-request-decision", { requestId: request.requestId, decision }).then(render);
        rows.push(row(request.peer && request.peer.name || request.requestId,
          button(text("Принять", "Accept"), "accept", decide("accept")),
          button(text("Отклонить", "Decline"), "decline", decide("decline"))));
      }
      root.replaceChildren(...rows);
    };
    render().catch(() => {});
  },
};
