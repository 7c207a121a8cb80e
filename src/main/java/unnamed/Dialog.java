/*
 * Draws a centered box with a small header icon and title, a body that is either a supplied image
 * or a subtitle panel, and a hint line at the bottom. Layout is worked out from the screen size on
 * the first paint and then cached through laidOut, so later paints reuse it unchanged. The five
 * header icons are loaded once into a static array that every instance shares, and iconIndex picks
 * one of them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.MainCanvas;

public final class Dialog implements PointHandler {
    private TextItem hint;
    private Image icon;
    private boolean laidOut;
    private TextItem subtitle;
    private TextItem title;
    /**
     * Key number shown in the hint as the close key; -1, which the short constructor passes, gives
     * the generic hint instead.
     */
    public final byte keyCode;
    private int posX = -1;
    private int posY = -1;
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    /**
     * Filled by the first constructor call for all dialogs; an image that fails to load stays
     * null.
     */
    private static Image[] icons = null;
    private byte iconIndex = 0;
    public final byte[] data;

    public Dialog(String title, String subtitle, byte iconIndex) {
        this(title, subtitle, (byte) -1, null, null, iconIndex);
    }

    public Dialog(String title, String subtitle, byte keyCode, byte[] data, Image image, byte iconIndex) {
        this.laidOut = false;
        this.keyCode = keyCode;
        this.title = new TextItem(title);
        this.subtitle = new TextItem(subtitle);
        if (keyCode > -1) {
            this.hint = new TextItem(new StringBuffer().append(keyCode).append(" - закрыть, любая клавиша - перейти").toString());
        } else {
            this.hint = new TextItem("Нажмите любую клавишу");
        }
        this.data = data;
        this.icon = image;
        this.iconIndex = iconIndex;
        if (icons == null) {
            icons = new Image[5];
            for (int i = 0; i < icons.length; i++) {
                try {
                    icons[i] = Image.createImage(new StringBuffer().append("/p").append(i).append(".png").toString());
                } catch (Exception e) {
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (!this.laidOut) {
            if (this.icon != null) {
                this.dialogWidth = this.icon.getWidth();
            } else {
                // Without an image the box is five sixths of the screen width, e.g. 240 px gives
                // 240 - 40 = 200 wide at posX 20.
                this.dialogWidth = MainCanvas.screenWidth - (MainCanvas.screenWidth / 6);
            }
            this.posX = (MainCanvas.screenWidth / 2) - (this.dialogWidth / 2);
            // The title starts to the right of the header icon, which is drawn at x 5, and gets
            // the rest of the width.
            this.title.layout(icons[this.iconIndex].getWidth() + 10, 5, 0, (this.dialogWidth - 10) - icons[this.iconIndex].getWidth());
            int headerHeight = 5 + Math.max(this.title.getHeight(), icons[this.iconIndex].getHeight());
            // Centers the title vertically against the icon; a title taller than the icon gives a
            // negative shift.
            this.title.shiftY((icons[this.iconIndex].getHeight() - this.title.getHeight()) / 2);
            this.title.textColor = Colors.getColor(53);
            this.hint.layout(3, 0, 0, this.dialogWidth - 6);
            this.hint.textColor = 7631988;
            int bodyHeight;
            if (this.icon != null) {
                bodyHeight = this.icon.getHeight();
                this.dialogHeight = bodyHeight + headerHeight + this.hint.getHeight();
            } else {
                this.dialogHeight = MainCanvas.screenHeight - (MainCanvas.screenHeight / 6);
                // The body takes whatever height the header and hint leave in the five-sixths-high
                // box.
                bodyHeight = ((MainCanvas.screenHeight - (MainCanvas.screenHeight / 6)) - headerHeight) - this.hint.getHeight();
                this.subtitle.layout(3, headerHeight + 3, 0, this.dialogWidth - 6);
                this.subtitle.textColor = 7631988;
            }
            // The hint was laid out at y 0, so this moves it to just below the body; paint then
            // uses hint.top as the body's bottom edge.
            this.hint.shiftY(headerHeight + bodyHeight);
            // Centers the combined header, body and hint height on the screen.
            this.posY = (((MainCanvas.screenHeight - bodyHeight) - headerHeight) - this.hint.getHeight()) / 2;
            this.laidOut = true;
        }
        // Children were laid out in box-local coordinates; the matching negative translate at the
        // end restores the caller's origin.
        graphics.translate(this.posX, this.posY);
        graphics.setColor(Colors.getColor(72));
        graphics.fillRect(0, 0, this.dialogWidth, this.dialogHeight);
        graphics.drawImage(icons[this.iconIndex], 5, 5, 20);
        this.title.paint(graphics);
        if (this.icon != null) {
            graphics.setColor(Colors.getColor(72));
            // The image is bottom-aligned against the top of the hint line.
            graphics.drawImage(this.icon, 0, this.hint.top - this.icon.getHeight(), 0);
        } else {
            graphics.setColor(Colors.getColor(73));
            graphics.fillRect(0, this.subtitle.top, this.dialogWidth, this.hint.top - this.subtitle.top);
            this.subtitle.paint(graphics);
        }
        graphics.setColor(Colors.getColor(74));
        graphics.fillRect(0, this.hint.top, this.dialogWidth, this.hint.getHeight());
        this.hint.paint(graphics);
        graphics.setColor(Colors.getColor(76));
        graphics.drawRect(0, 0, this.dialogWidth, this.hint.top + this.hint.getHeight());
        graphics.translate(-this.posX, -this.posY);
    }

    @Override // unnamed.PointHandler
    public final void handlePoint(int x, int y) {
    }
}
