/*
 * Injected by SinaLoginGuideActivity once the user agrees to start the service: turns on the
 * service the screen needs (authcode.getRequiredProtocol()) on the client settings page, then looks
 * for what the page asks next (checkDialog() of checkSinaMailPage.js).
 * The screen loads it as a javascript: address, which drops line breaks: no line comments.
 */
(function () {
    var protocol = (authcode.getRequiredProtocol() || 'imap').toUpperCase();
    var boxes = document.querySelectorAll('input[type=checkbox]');
    for (var i = 0; i < boxes.length; i++) {
        var row = boxes[i].closest('tr, li, div, label');
        if (row && row.innerText.toUpperCase().indexOf(protocol) >= 0 && !boxes[i].checked) {
            boxes[i].click();
        }
    }
    authcode.setEnabledProtocol(protocol.toLowerCase());
    if (window.checkDialog) {
        setTimeout(window.checkDialog, 300);
    }
})();
