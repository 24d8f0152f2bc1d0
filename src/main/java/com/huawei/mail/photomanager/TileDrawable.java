package com.huawei.mail.photomanager;

import android.graphics.drawable.Drawable;

/**
 * A drawable for a contact tile that shows a photo, a letter or a default avatar.
 */
abstract public class TileDrawable extends Drawable {

    /**
     * Scale of the drawn letter tile inside of the canvas.
     */
    abstract public void setScale(float scale);

    /**
     * Vertical offset of the letter/image, for when it is not vertically centered.
     */
    abstract public void setOffset(float offset);

    abstract public void setContactDetails(String displayName, String address);

    /**
     * Chooses between the circular and the square shortcut style.
     */
    abstract public void setIsArc(boolean isArc);

}
