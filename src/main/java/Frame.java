/**
 * A rect of a sprite, in pixels from the point the sprite is drawn at.
 */
public final class Frame {

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Frame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
