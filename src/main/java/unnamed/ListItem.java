/*
 * Selectable list row drawn on the tall button image, with an optional icon at the left, a label
 * in the upper half and a subtitle in the lower half. The focused variant swaps in the alternate
 * button image and advances a scroll counter, so a long subtitle scrolls while the row stays
 * focused; painting the row unfocused resets the counter. Width and height always come from the
 * tall button image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class ListItem extends Item {
    private final String label;
    private final String subtitle;
    /**
     * Subtitle scroll position, carried across successive paints of a focused row.
     */
    private int scrollTick;

    public ListItem(byte itemFlags, String label, String subtitle, byte icon, byte[] data) {
        super((byte) 0);
        this.scrollTick = 0;
        this.flags = icon;
        this.label = label;
        this.subtitle = subtitle;
        this.data = data;
        // Only icon value 0 gets the default text-button icon; any other value leaves the image as
        // the base class set it.
        if (icon == 0) {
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

    private void drawItem(Graphics graphics, boolean focused) {
        this.textColor = Colors.getColor(16);
        int subtitleColor = Colors.getColor(82);
        if (focused) {
            this.textColor = Colors.getColor(23);
            subtitleColor = this.textColor;
            this.scrollTick++;
        } else {
            this.scrollTick = 0;
        }
        if (focused) {
            graphics.drawImage(MainCanvas.buttonTallAlt, this.left, this.top - 1, 20);
        } else {
            graphics.drawImage(MainCanvas.buttonTall, this.left, this.top, 20);
        }
        int iconWidth = 0;
        // The icon is drawn only when it is shorter than the button, centered vertically 4 px from
        // the left; a taller icon is skipped and reserves no text space.
        if (this.image != null && this.image.getHeight() < MainCanvas.buttonTall.getHeight()) {
            iconWidth = this.image.getWidth();
            graphics.drawImage(this.image, this.left + 4, this.top + ((MainCanvas.buttonTall.getHeight() - this.image.getHeight()) / 2), 20);
        }
        // Text starts 2 px past the icon, e.g. a 16 px icon puts it at x 22, or x 6 with no icon.
        int textX = iconWidth + 4 + 2;
        // Centers the bold font in the top half, e.g. button height 40 and font height 14 give (20
        // - 14) / 2 + 1 = 4.
        int labelY = ((MainCanvas.buttonTall.getHeight() / 2) - MainCanvas.heightOf(MainCanvas.selectFont(true))) / 2 + 1;
        if (this.label != null) {
            MainCanvas.drawTextEllipsized(graphics, this.left + textX, this.top + labelY, (MainCanvas.buttonTall.getWidth() - textX - MainCanvas.spaceWidth) - 1, this.label, true, this.textColor);
        }
        int halfHeight = MainCanvas.buttonTall.getHeight() / 2;
        int spareHeight = (MainCanvas.buttonTall.getHeight() / 2) - MainCanvas.getFontHeight();
        // Same centering in the lower half using the regular font height, e.g. 20 + (20 - 14) / 2
        // - 1 = 22.
        int subtitleY = (halfHeight + (spareHeight / 2)) - 1;
        if (this.subtitle != null) {
            // returns the updated scroll position of the subtitle
            this.scrollTick = MainCanvas.drawScrollingText(graphics, this.left + textX, this.top + subtitleY, (MainCanvas.buttonTall.getWidth() - textX) - MainCanvas.spaceWidth, this.subtitle, false, subtitleColor, this.scrollTick, 2);
        }
    }
}
