package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

/**
 * Simple IconItem class.
 */
public final class ButtonItem extends Item {
  private final int textX;
  private final int textY;
  private final int iconOffset;
  private int scrollTick = 0;

  public ButtonItem(String text, byte[] data) {
    this((byte)0, text, (byte)0, data);
  }

  public ButtonItem(byte itemFlags, String text, byte icon, byte[] data) {
    super((byte)0);
    this.text = text;
    this.flags = icon;
    

    if(icon == 0)
      image = MainCanvas.textButtonSmall;

    this.data = data;

    iconOffset = 4;
    textX = iconOffset + ((image != null) ? image.getWidth() : 0) + 2;
    textY = (MainCanvas.buttonNormal.getHeight() - MainCanvas.getFontHeight()) / 2;
  }

  protected final int getWidth() {
    return MainCanvas.buttonNormal.getWidth();
  }

  public final int getHeight() {
    return MainCanvas.buttonNormal.getHeight();
  }

  public final boolean isSelectable() {
    return true;
  }

  public final void paint(Graphics g) {
    // The normal paint resets the scroll counter so text restarts scrolling from the beginning
    // when focus returns.
    scrollTick = 0;
    g.drawImage(MainCanvas.buttonNormal, left, top, Graphics.TOP | Graphics.LEFT);

    // The icon is drawn only when it is shorter than the button, so it never spills outside the
    // button.
    if(image != null && (image.getHeight() < MainCanvas.buttonNormal.getHeight()))
      g.drawImage(image, left + iconOffset, top + MainCanvas.buttonNormal.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);

    MainCanvas.drawTextEllipsized(g, left + textX, top + textY, MainCanvas.buttonNormal.getWidth() - textX - MainCanvas.spaceWidth - 1, text, false, Colors.getColor(29));
  }

  public final void paintFocused(Graphics g) {
    scrollTick++;
    // The focused background is drawn one pixel higher than the normal one.
    g.drawImage(MainCanvas.buttonFocused, left, top - 1, Graphics.TOP | Graphics.LEFT);

    if(image != null && (image.getHeight() < MainCanvas.buttonNormal.getHeight()))
      g.drawImage(image, left + iconOffset, top + MainCanvas.buttonNormal.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);

    // The scrolling-text helper returns the updated counter, which is kept so the marquee advances
    // across repaints.
    scrollTick = MainCanvas.drawScrollingText(g, left + textX, top + textY, ((MainCanvas.buttonNormal.getWidth() - textX) - MainCanvas.spaceWidth), text, false, Colors.getColor(35), scrollTick, 2);
  }
}
