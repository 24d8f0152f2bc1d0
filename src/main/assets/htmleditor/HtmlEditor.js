// The compose editor page: its body is the mail being edited. Answers the app through the
// "aliasInHtml" bridge (JavaScriptInterface).

function load() {
    var body = document.body;
    body.contentEditable = 'true';
    body.style.padding = aliasInHtml.getWebViewTopBottomPadding() + 'px '
            + aliasInHtml.getWebViewLeftRightPadding() + 'px';
    body.style.caretColor = aliasInHtml.getCursorColor();
    body.addEventListener('input', function () {
        aliasInHtml.notifyContentChange();
        reportRangePosition(true);
    });
    body.addEventListener('click', function () {
        aliasInHtml.showSoftInput();
    });
    body.addEventListener('paste', function (event) {
        // The app reads the clipboard itself and inserts it through insertContentForPasting.
        event.preventDefault();
        aliasInHtml.excutePaste(false);
    });
    document.addEventListener('selectionchange', function () {
        reportRangePosition(false);
        updateRichTextState();
    });
    // The view may have gained focus before this page was loaded: place the cursor as focus does.
    if (aliasInHtml.isWebViewFocus()) {
        if (aliasInHtml.isSettingSignature()) {
            setCursorAtBodyEndIfNeed();
        } else if (aliasInHtml.isEditingDraft()) {
            setCursorAtMessageContentEnd();
        } else {
            setCursorAtBodyBeginIfNeed(false);
        }
    }
}

function selectionInBody() {
    var selection = window.getSelection();
    return selection.rangeCount > 0 && document.body.contains(selection.getRangeAt(0).startContainer);
}

function placeCursor(node, offset) {
    var range = document.createRange();
    range.setStart(node, offset);
    range.collapse(true);
    var selection = window.getSelection();
    selection.removeAllRanges();
    selection.addRange(range);
    document.body.focus();
    reportRangePosition(false);
}

function setCursorAtBodyBeginIfNeed(force) {
    if (force || !selectionInBody()) {
        placeCursor(document.body, 0);
    }
}

function setCursorAtBodyEndIfNeed() {
    if (!selectionInBody()) {
        placeCursor(document.body, document.body.childNodes.length);
    }
}

// The compose screen puts five line breaks between the message and the signature: the message
// content ends before them (or at the body end when there are none).
function setCursorAtMessageContentEnd() {
    var nodes = document.body.childNodes;
    for (var i = 0; i + 5 <= nodes.length; i++) {
        var run = 0;
        while (run < 5 && nodes[i + run].nodeName === 'BR') {
            run++;
        }
        if (run === 5) {
            placeCursor(document.body, i);
            return;
        }
    }
    placeCursor(document.body, nodes.length);
}

// Tells the app where the cursor is, so that it can keep it above the keyboard.
function reportRangePosition(isTextChanged) {
    var selection = window.getSelection();
    if (selection.rangeCount === 0) {
        return;
    }
    var range = selection.getRangeAt(0);
    var rect = range.getBoundingClientRect();
    if (rect.top === 0 && rect.bottom === 0) {
        var node = range.startContainer;
        rect = (node.nodeType === 1 ? node : node.parentNode).getBoundingClientRect();
    }
    aliasInHtml.updateRangePosition(Math.round(rect.left), Math.round(rect.top),
            Math.round(rect.right), Math.round(rect.bottom), isTextChanged);
}

function insertHtmlAtCursor(html) {
    if (!selectionInBody()) {
        placeCursor(document.body, document.body.childNodes.length);
    }
    document.execCommand('insertHTML', false, html);
    aliasInHtml.notifyContentChange();
    reportRangePosition(true);
}

// position: 'INSERT_AT_END' appends to the body, else the html goes at the cursor.
function insertContent(html, position) {
    if (String(position).indexOf('INSERT_AT_END') >= 0) {
        document.body.insertAdjacentHTML('beforeend', html);
        aliasInHtml.notifyContentChange();
        reportRangePosition(true);
    } else {
        insertHtmlAtCursor(html);
    }
}

function insertContentForPasting(html, position) {
    insertContent(html, position);
}

// The html comes percent-encoded with its backslashes doubled.
function insertHtmlAtSelectionEnd(encodedHtml) {
    if (selectionInBody()) {
        window.getSelection().collapseToEnd();
    }
    insertHtmlAtCursor(decodeURIComponent(encodedHtml).replace(/\\\\/g, '\\'));
}
