package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

/**
 * List row drawn on the tall button image, with a bold label on the top half and a scrolling
 * subtitle on the bottom half.
 */
public final class ListItem extends Item {
    private final String label;
    private final String subtitle;
    private int pressCount;

    public ListItem(byte b, String str, String str2, byte b2, byte[] bArr) {
        super((byte) 0);
        this.pressCount = 0;
        this.flags = b2;
        this.label = str;
        this.subtitle = str2;
        this.data = bArr;
        // Only flag value 0 gets the default text-button icon; any other flag leaves the image as
        // the base class set it.
        if (b2 == 0) {
            this.image = MainCanvas.textButtonImage;
        }
    }

    @Override // unnamed.Item
    protected final int getWidth() {
        return MainCanvas.buttonTall.getWidth();
    }

    @Override // unnamed.Item
    public final int getHeight() {
        return MainCanvas.buttonTall.getHeight();
    }

    @Override // unnamed.Item
    public final boolean isSelectable() {
        return true;
    }

    @Override // unnamed.Item
    public final void paint(Graphics graphics) {
        drawItem(graphics, false);
    }

    @Override // unnamed.Item
    public final void paintFocused(Graphics graphics) {
        drawItem(graphics, true);
    }

    private void drawItem(Graphics graphics, boolean z) {
        this.textColor = Colors.getColor(16);
        int i = Colors.getColor(82);
        if (z) {
            this.textColor = Colors.getColor(23);
            i = this.textColor;
            // The counter only advances while the row stays focused and drops back to 0 once it is
            // painted unfocused, so the subtitle scroll restarts each time focus returns.
            this.pressCount++;
        } else {
            this.pressCount = 0;
        }
        if (z) {
            // The focused image is drawn one pixel higher than the normal one.
            graphics.drawImage(MainCanvas.buttonTallAlt, this.left, this.top - 1, 20);
        } else {
            graphics.drawImage(MainCanvas.buttonTall, this.left, this.top, 20);
        }
        int i2 = 0;
        // An icon is drawn only when it is shorter than the button, centred vertically and 4 px
        // from the left edge.
        if (this.image != null && this.image.getHeight() < MainCanvas.buttonTall.getHeight()) {
            i2 = this.image.getWidth();
            graphics.drawImage(this.image, this.left + 4, this.top + ((MainCanvas.buttonTall.getHeight() - this.image.getHeight()) / 2), 20);
        }
        // Text starts after the icon plus a 4 px margin and a 2 px gap. With no icon that is 6 px.
        int i3 = i2 + 4 + 2;
        // Centres the bold font in the top half. For a 40 px button and a 14 px font this gives
        // (20 - 14) / 2 + 1 = 4.
        int heightOf = ((MainCanvas.buttonTall.getHeight() / 2) - MainCanvas.heightOf(MainCanvas.selectFont(true))) / 2 + 1;
        if (this.label != null) {
            MainCanvas.drawTextEllipsized(graphics, this.left + i3, this.top + heightOf, (MainCanvas.buttonTall.getWidth() - i3 - MainCanvas.spaceWidth) - 1, this.label, true, this.textColor);
        }
        int height = MainCanvas.buttonTall.getHeight() / 2;
        int fontHeight = (MainCanvas.buttonTall.getHeight() / 2) - MainCanvas.getFontHeight();
        // Centres the regular font in the bottom half, one pixel higher. For a 40 px button and a
        // 14 px font this gives 20 + 3 - 1 = 22.
        int height2 = (height + (fontHeight / 2)) - 1;
        if (this.subtitle != null) {
            // returns the updated scroll position of the subtitle
            this.pressCount = MainCanvas.drawScrollingText(graphics, this.left + i3, this.top + height2, (MainCanvas.buttonTall.getWidth() - i3) - MainCanvas.spaceWidth, this.subtitle, false, i, this.pressCount, 2);
        }
    }
}
