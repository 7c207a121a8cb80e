/*
 * Base for screen items that carry a position, font, colour, optional image and optional action
 * bytes. Choosing an item, by key through commit or by pointer through contains and handlePoint,
 * hands those bytes to PacketReader; subclasses supply painting, size and selectability, and may
 * replace commit.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.MainCanvas;

public abstract class Item implements PointHandler {

    /**
     * Action bytes for commit; a first byte of 0 saves the screen stack before they are passed on.
     */
    public byte[] data = null;

    public Image image = null;

    public byte flags = 0;

    public int left = 0;

    public int top = 0;

    public boolean compact = false;

    public Font font;

    public int textColor = 0;

    protected String text = null;

    protected Item() {
        font = MainCanvas.getCurrentFont();
    }

    protected Item(byte itemFlags) {
        font = MainCanvas.getCurrentFont();
        // Bit 0 of the item flags sets compact.
        compact = (itemFlags & 0x01) != 0;
    }

    public final void updateFont() {
        // Keeps face and style and takes only the current font size.
        font = Font.getFont(font.getFace(), font.getStyle(), MainCanvas.getCurrentFont().getSize());
    }

    public abstract void paint(Graphics g);

    public abstract void paintFocused(Graphics g);

    protected abstract int getWidth();

    public abstract int getHeight();

    public boolean handleKey(int keyCode, int gameAction) {
        return true;
    }

    public final String getText() {
        return text;
    }

    public void layout(int x, int y, int lineHeight, int right) {
    }

    public abstract boolean isSelectable();

    public void commit() {
        // Null or empty data, or an item that is not selectable, does nothing; any exception while
        // handling the data is dropped.
        if (isSelectable() && data != null) {
            if (data.length <= 0) return;

            try {
                if (data[0] == 0) MainCanvas.defaultScreen.saveCurrentStack();
                PacketReader.receiveData(data);
            } catch (Exception ignored) {
            }
        }
    }

    public void writeTo(DataOutputStream stream) throws IOException {
    }

    public int getRight() {
        return left + getWidth();
    }

    public int getTop() {
        return top;
    }

    public int getLastLineHeight() {
        return getHeight();
    }

    public final void setText(String newText) {
        text = newText;
    }

    public boolean contains(int pointerX, int pointerY) {
        // Half-open box: with left 10 and width 20, x from 10 to 29 hits.
        return pointerX >= left &&
                pointerX < left + getWidth() &&
                pointerY >= top &&
                pointerY < top + getHeight();
    }

    public void handlePoint(int x, int y) {
        commit();
    }
}
