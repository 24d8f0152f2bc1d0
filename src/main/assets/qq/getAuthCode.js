/*
 * Injected by QqLoginGuideActivity into the QQ mail settings page ("#setting"). Where the
 * service the screen asks for (authcode.getRequiredProtocol(): "imap" or "pop3") is off, asks the
 * screen, whose OK calls clickGenerateAuthLink(): it turns the service on and asks the page for an
 * authorization code; and watches for the authorization code that the page shows
 * once generated: the screen calls checkGeneratedAuthCodeDialogStatus(oldTimer) whenever the page
 * loads from the code address.
 * The screen loads it as a javascript: address, which drops line breaks: no line comments.
 */
(function () {
    var protocol = authcode.getRequiredProtocol() || 'imap';

    function serviceSwitch(name) {
        var rows = document.querySelectorAll('tr, li, div, label');
        for (var i = rows.length - 1; i >= 0; i--) {
            var box = rows[i].querySelector('input[type=checkbox]');
            if (box && rows[i].innerText.toUpperCase().indexOf(name.toUpperCase()) >= 0) {
                return box;
            }
        }
        return null;
    }

    var box = serviceSwitch(protocol);
    window.clickGenerateAuthLink = function () {
        if (box && !box.checked) {
            box.click();
        }
        var links = document.querySelectorAll('a, button');
        for (var i = 0; i < links.length; i++) {
            if (/authori[sz]ation code|\u6388\u6743\u7801/i.test(links[i].innerText)) {
                links[i].click();
                break;
            }
        }
        authcode.updateHeader(1);
    };
    authcode.setEnabledProtocol(protocol);
    if (box && !box.checked) {
        authcode.updateHeader(0);
        authcode.showStartServiceDialog();
    } else {
        window.clickGenerateAuthLink();
    }

    window.checkGeneratedAuthCodeDialogStatus = function (oldTimer) {
        if (oldTimer) {
            clearInterval(oldTimer);
        }
        var timer = setInterval(function () {
            var found = (document.body ? document.body.innerText : '').match(/\b[a-z]{16}\b/);
            if (found) {
                clearInterval(timer);
                authcode.setAuthCode(found[0]);
                authcode.updateHeader(2);
                authcode.updateBottom(2);
            }
        }, 500);
        authcode.setGeneratedAuthCodeTimerId(timer);
    };
    window.checkGeneratedAuthCodeDialogStatus(0);
})();
