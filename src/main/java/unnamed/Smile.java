package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One smiley from a smiles file. Its image is a strip of equal-size frames laid side by side, and
 * only the current frame is drawn. It is animated when it has more than one frame and a nonzero
 * frame delay. The five constructor lines are: image resource path, frame width, frame height,
 * frame count and frame delay in milliseconds. If the image fails to load nothing is drawn, but
 * the size still comes from the lines.
 */
public final class Smile implements PointHandler {

    private Image image;

    private final int width;
    private final int height;

    private int frameCount;
    private final int frameDelay;

    private int frame;

    // time collected towards the next frame change
    private long elapsed;

    public Smile(String path, String width, String height, String frameCount, String frameDelay) {
        this.width = parseNumber(width, 0);
        this.height = parseNumber(height, 0);
        this.frameCount = Math.max(1, parseNumber(frameCount, 1));
        this.frameDelay = Math.max(0, parseNumber(frameDelay, 0));

        try {
            image = Image.createImage(path.trim());
        } catch (Exception e) {
            image = null;
        }

        // Frames that do not fit in the image are dropped, so drawRegion never reads past it.
        if (image != null) {
            if (this.width <= 0 || this.height <= 0
                    || image.getWidth() < this.width || image.getHeight() < this.height) {
                image = null;
            } else {
                this.frameCount = Math.max(1, Math.min(this.frameCount, image.getWidth() / this.width));
            }
        }
    }

    private static int parseNumber(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Draws the current frame with its top-left corner at x, y.
     */
    public void draw(Graphics g, int x, int y) {
        if (image != null) {
            g.drawRegion(image, frame * width, 0, width, height, Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Advances the animation by elapsedMs and returns true when the shown frame changed. A
     * negative time and a smiley that is not animated change nothing.
     */
    public boolean update(long elapsedMs) {
        if (frameCount <= 1 || frameDelay <= 0 || elapsedMs <= 0) {
            return false;
        }

        elapsed += elapsedMs;

        if (elapsed < frameDelay) {
            return false;
        }

        int steps = (int) ((elapsed / frameDelay) % frameCount);
        elapsed %= frameDelay;

        if (steps == 0) {
            return false;
        }

        frame = (frame + steps) % frameCount;
        return true;
    }

    public void handlePoint(int x, int y) {
    }
}
