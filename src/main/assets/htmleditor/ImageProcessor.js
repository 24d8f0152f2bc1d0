// Pictures in the editor page: inserting them, and selecting one with a tap (a frame around it)
// so that it can be scaled (ImageScaleController.js).

var selectedImage = null;

function insertPicture(html) {
    insertHtmlAtCursor(html);
    updateImageSize();
}

function selectImage(image) {
    deselectImage();
    selectedImage = image;
    image.style.outline = '2px solid ' + aliasInHtml.getImageSelectedFrameColor();
    aliasInHtml.setImageProcessStatus(true);
}

function deselectImage() {
    if (selectedImage !== null) {
        selectedImage.style.outline = '';
        selectedImage = null;
    }
    aliasInHtml.setImageProcessStatus(false);
}

document.addEventListener('click', function (event) {
    if (event.target.nodeName === 'IMG' && document.body.contains(event.target)) {
        selectImage(event.target);
    } else if (selectedImage !== null) {
        deselectImage();
    }
});
