// Run by the browser tab after each page: tells the page that it is shown inside the app.
window.isSoftphoneBrowser = true;
