/*
 * Injected by NetEaseLoginGuideActivity into each webmail sign-in page that finishes before the
 * address carries a sid. Fits the page to the phone's width (the screen sends a desktop user
 * agent) and defines onConfigurationChanged(), which the screen calls when its configuration
 * changes. The screen itself reads the sid from the next address and the cookie it sets.
 * The screen loads it as a javascript: address, which drops line breaks: no line comments.
 */
(function () {
    function fit() {
        var meta = document.querySelector('meta[name=viewport]');
        if (!meta) {
            meta = document.createElement('meta');
            meta.name = 'viewport';
            document.head.appendChild(meta);
        }
        meta.content = 'width=device-width, initial-scale=1';
        var form = document.querySelector('form');
        if (form) {
            form.scrollIntoView();
        }
    }
    window.onConfigurationChanged = fit;
    fit();
})();
