// Mouse ID connections: saved contacts and incoming connection requests, accepted or declined.
"use strict";
const FlashConnectionsUi = {
  async show(root, config, text) {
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
      element.onclick = action;
      return element;
    };
    const render = async () => {
      const [contacts, requests] = await Promise.all([MouseFlash.call("list-contacts"), MouseFlash.call("account-requests")]);
      const rows = contacts.map((contact) => row(contact.name || String(contact.accountId),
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
