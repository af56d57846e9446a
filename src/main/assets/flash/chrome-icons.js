// Icons for the page chrome, as data: images (the page's policy allows no other images).
"use strict";
const FlashIcons = {
  bolt: "data:image/svg+xml," + encodeURIComponent(
    '<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 24 24"><path fill="#d0c9eb" d="M13 2 4 14h7l-1 8 9-12h-7z"/></svg>'),
  image(name, size) {
    const image = document.createElement("img");
    image.src = FlashIcons[name];
    image.width = image.height = size;
    image.alt = "";
    return image;
  },
};
