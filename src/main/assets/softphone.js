// Added to each page of the browser tab: softphone.scanQrCode() opens the app's QR scanner, and the
// app hands the scanned text to softphone.onQrCode, which passes it on to the page's onQrCode.
window.softphone = window.softphone || {
    scanQrCode: function () {
        QrScanner.openQrScanner();
    },
    onQrCode: function (code) {
        if (typeof window.onQrCode === 'function')
            window.onQrCode(code);
    }
};
