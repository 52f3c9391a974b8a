/*
 * Steps a picture's sprite one frame whenever more than its frame duration has passed, and reports
 * true once the picture is removed.
 */
package unnamed;

final class PictureAnimator implements WorkTask {
    private Picture picture;

    PictureAnimator(Picture picture) {
        this.picture = picture;
    }

    public final boolean isActive() {
        if (this.picture.isEnabled()) {
            // A zero time means no frame time is recorded yet, so the first poll only starts the
            // clock.
            if (Picture.getLastFrameTime(this.picture) == 0) {
                Picture.setLastFrameTime(this.picture, System.currentTimeMillis());
            } else if (System.currentTimeMillis() - Picture.getLastFrameTime(this.picture) > Picture.getFrameDuration(this.picture)) {
                Picture.setLastFrameTime(this.picture, System.currentTimeMillis());
                Picture.getSprite(this.picture).nextFrame();
                this.picture.requestRepaint();
            }
        }
        // The result stays false until the picture is removed; after removal, the animator is
        // cleared from the picture before returning true.
        if (!this.picture.isRemoved()) {
            return false;
        }
        Picture.clearAnimator(this.picture);
        return true;
    }
}
