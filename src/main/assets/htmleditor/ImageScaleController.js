// Scaling pictures in the editor page: dragging across the selected picture widens or narrows
// it, up to the width the app allows; updateImageSize keeps each picture's size in its style.

var scaleStartX = 0;
var scaleStartWidth = 0;

function maxImageWidth(image) {
    var maxWidth = aliasInHtml.getImageMaxWidth();
    return maxWidth > 0 ? maxWidth : image.width;
}

function updateImageSize() {
    var images = document.body.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        var image = images[i];
        var maxWidth = maxImageWidth(image);
        image.style.maxWidth = maxWidth + 'px';
        if (image.width > 0) {
            image.style.width = Math.min(image.width, maxWidth) + 'px';
            image.style.height = 'auto';
        }
    }
}

document.addEventListener('touchstart', function (event) {
    if (event.target === selectedImage && event.touches.length === 1) {
        scaleStartX = event.touches[0].clientX;
        scaleStartWidth = selectedImage.width;
    }
});

document.addEventListener('touchmove', function (event) {
    if (event.target === selectedImage && event.touches.length === 1) {
        event.preventDefault();
        var width = scaleStartWidth + event.touches[0].clientX - scaleStartX;
        selectedImage.style.width = Math.max(16, Math.min(width, maxImageWidth(selectedImage))) + 'px';
        selectedImage.style.height = 'auto';
    }
}, {passive: false});

document.addEventListener('touchend', function (event) {
    if (event.target === selectedImage && selectedImage.width !== scaleStartWidth) {
        aliasInHtml.notifyContentChange();
    }
});
