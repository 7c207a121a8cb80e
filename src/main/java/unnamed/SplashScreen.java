package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

/** This class implements the splash screen */
public final class SplashScreen extends BaseCanvas {
  public final MenuNode createDefaultMenu() {
    return null;
  }

  public final int getScreenType() {
      return 0;
  }

  protected final void scrollPage(boolean up) {
  }

  protected final void scrollBy(int deltaY) {
  }

  protected final void setScrollPosition(int yPos) {
  }

  public final void paint(Graphics g) {
    // Set the dimensions
    MainCanvas.screenWidth = MainCanvas.instance.getWidth();
    MainCanvas.screenHeight = MainCanvas.instance.getHeight();

    g.setColor(0xC11E29);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    if(MainCanvas.splashImage != null)
      g.drawImage(MainCanvas.splashImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

    if(MainCanvas.yappLogo != null)
      g.drawImage(MainCanvas.yappLogo, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - (MainCanvas.yappLogo.getHeight() << 1), Graphics.HCENTER | Graphics.TOP);
  }
}
