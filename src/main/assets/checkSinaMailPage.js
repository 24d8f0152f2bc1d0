/*
 * Injected by SinaLoginGuideActivity into each Sina mail page that finishes loading. On the sign-in
 * page it fills in the address being set up; on the client settings page it asks the screen to
 * start the service when the one the screen needs (authcode.getRequiredProtocol()) is off, and
 * defines checkDialog(), which the screen calls again after its own pop-up closes: it hands the
 * SMS check (number and text to send) and the authorization code shown on the page to the screen.
 * The screen loads it as a javascript: address, which drops line breaks: no line comments.
 */
(function () {
    var protocol = (authcode.getRequiredProtocol() || 'imap').toUpperCase();
    var text = function () {
        return document.body ? document.body.innerText : '';
    };
    var field = document.querySelector('input[type=email], input[name=username], input[type=text]');
    if (field && !field.value && document.querySelector('input[type=password]')) {
        field.value = authcode.getEmailAddress();
        return;
    }
    if (text().toUpperCase().indexOf(protocol) < 0) {
        return;
    }

    window.checkDialog = function () {
        var page = text();
        var code = page.match(/\b[0-9a-f]{16}\b/);
        if (code) {
            authcode.setAuthCode(code[0]);
            authcode.updateHeader(2);
            authcode.updateBottom(2);
            return;
        }
        var number = page.match(/\b1\d{10,}\b/);
        var content = page.match(/\b[A-Z0-9]{4,8}\b(?=[^A-Z0-9]*$)/);
        if (number) {
            authcode.setMsgVerifyNumber(number[0]);
            if (content) {
                authcode.setMsgVerifyContent(content[0]);
            }
            var send = document.querySelector('button, input[type=button], a.btn') || document.body;
            var box = send.getBoundingClientRect();
            authcode.updateHeader(1);
            authcode.updateBottom(1);
            authcode.showPopup(box.left, box.bottom, box.width);
        } else if (document.querySelector('input[name*=code i]')) {
            authcode.updateHeader(4);
            authcode.updateBottom(0);
        }
    };

    var box = null;
    var boxes = document.querySelectorAll('input[type=checkbox]');
    for (var i = 0; i < boxes.length; i++) {
        var row = boxes[i].closest('tr, li, div, label');
        if (row && row.innerText.toUpperCase().indexOf(protocol) >= 0) {
            box = boxes[i];
        }
    }
    if (box && !box.checked) {
        authcode.updateHeader(0);
        authcode.showStartServiceDialog();
    } else {
        window.checkDialog();
    }
})();
