// Text formats of the editor page: the format menu's commands, and its state at the cursor.

// Font sizes 1..7 of the fontSize command, in points, as the format menu lists them.
var FONT_SIZES_PT = [8, 10, 12, 14, 18, 24, 36];

// The format menu's bits for each state (EditorTextFormatMenu, EditorMainMenu).
var STATE_FLAGS = [['bold', 1], ['italic', 4], ['underline', 16], ['insertOrderedList', 64],
        ['insertUnorderedList', 256], ['justifyLeft', 4096], ['justifyCenter', 16384],
        ['justifyRight', 65536]];

function command(name) {
    document.execCommand(name, false, null);
}

function setFontSize(level) {
    document.execCommand('fontSize', false, level);
    updateRichTextState();
}

function setForeColor(color) {
    document.execCommand('foreColor', false, color);
    updateRichTextState();
}

function updateRichTextState() {
    var flag = 0;
    for (var i = 0; i < STATE_FLAGS.length; i++) {
        if (document.queryCommandState(STATE_FLAGS[i][0])) {
            flag |= STATE_FLAGS[i][1];
        }
    }
    if (document.queryCommandEnabled('undo')) {
        flag |= 0x400;
    }
    if (document.queryCommandEnabled('redo')) {
        flag |= 0x800;
    }
    var size = FONT_SIZES_PT[parseInt(document.queryCommandValue('fontSize'), 10) - 1] || -1;
    aliasInHtml.updateRichEditStateFinished(flag, size, String(document.queryCommandValue('foreColor')));
}

function needToUpdateToolbarState() {
    updateRichTextState();
}
