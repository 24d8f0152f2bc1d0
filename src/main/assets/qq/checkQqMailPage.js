/*
 * Injected by QqLoginGuideActivity into the QQ mail sign-in page (qq_login_base_url). Fills in the
 * account of the address being set up, shows step 1 of the guide, and keeps the screen told of the
 * account typed; it stops the guide when the page says the account may not use the service yet.
 * The screen clears the timer (setCheckSettingPageOpenedTimerId) once the settings page opens.
 * The screen loads it as a javascript: address, which drops line breaks: no line comments.
 */
(function () {
    var field = document.querySelector('input[type=email], input[name=u], input[type=text]');
    var address = authcode.getEmailAddress();
    if (field && address && !field.value) {
        field.value = address.split('@')[0];
    }
    var timer = setInterval(function () {
        if (field && field.value) {
            authcode.setEmailAddress(field.value);
        }
        var text = document.body ? document.body.innerText : '';
        if (/14 days|14\u5929/i.test(text)) {
            clearInterval(timer);
            authcode.leaveWhenAccountLessThan14Days();
        } else if (/security protection|\u5b89\u5168\u4fdd\u62a4/i.test(text)) {
            clearInterval(timer);
            authcode.leaveWhenAccountSecurityProtects();
        }
    }, 500);
    authcode.setCheckSettingPageOpenedTimerId(timer);
})();
