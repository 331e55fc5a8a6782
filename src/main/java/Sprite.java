import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Placeholder for the game's missing art. A sprite is a box of the size, anchor and flat colour
 * that /sprites.txt gives its id, with the rects its callers read. A sprite with numbered variants
 * writes its variant in the middle, so digits read; in any other, a variant but 0 fills the box in
 * the opposite colour. The frame shows as a mark moving along the top edge.
 */
public final class Sprite {

    private static final javax.microedition.lcdui.Font DIGITS = javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL);

    // Each channel of a drawn colour is scaled by the mask's channel / 128, so 0x80 keeps it.
    private static int colorMask = 0xFF808080;

    // width, height, anchor x, anchor y, frames, numbered variants (0 or 1) and colour (-1: none)
    private final int[] shape;
    private final Frame[] rects;
    private int frame;
    private int variant;

    Sprite(int[] shape, Frame[] rects) {
        this.shape = shape;
        this.rects = rects;
    }

    /** A sprite made from an image of ImageLoader takes the shape the image was loaded for. */
    public Sprite(Image image) {
        this((Sprite) ImageLoader.shapes.get(image));
    }

    Sprite(Sprite template) {
        this(template.shape, template.rects);
    }

    public static void setColorMask(int mask) {
        colorMask = mask;
    }

    public int getWidth() {
        return shape[0];
    }

    public int getHeight() {
        return shape[1];
    }

    public int getAnchorX() {
        return shape[2];
    }

    public int getFrameCount() {
        return shape[4];
    }

    public Frame getRect(int index) {
        return rects[index];
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setAnimation(int variant) {
        this.variant = variant;
    }

    /** Restarts the animation when restart is set; a placeholder has no other modes. */
    public void setMode(int mode, boolean restart) {
        if (restart) {
            frame = 0;
        }
    }

    /** Shows value as the variant. */
    public void setValue(int value) {
        variant = value;
    }

    public void paint(Graphics g, int x, int y) {
        x -= shape[2];
        y -= shape[3];

        if (shape[6] >= 0) {
            int colour = 0;

            for (int shift = 0; shift < 24; shift += 8) {
                int channel = ((variant == 0 || shape[5] > 0 ? shape[6] : ~shape[6]) >> shift & 255) * (colorMask >> shift & 255) / 128;
                colour |= Math.min(255, channel) << shift;
            }

            g.setColor(colour);
            g.fillRect(x, y, shape[0], shape[1]);

            if (shape[4] > 1) {
                g.setColor(colour >> 1 & 0x7F7F7F);
                g.fillRect(x + shape[0] * (frame % shape[4]) / shape[4], y, Math.max(1, shape[0] / shape[4]), 2);
            }
        }

        if (shape[5] > 0) {
            g.setColor(0);
            g.setFont(DIGITS);
            g.drawString(Integer.toString(variant), x + shape[0] / 2, y + (shape[1] - DIGITS.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
