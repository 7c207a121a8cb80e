package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class WaitScreen extends BaseCanvas {

	public final MenuNode createDefaultMenu() {
		return null;
	}

	public final int getScreenType() {
		return 5;
	}

	protected final void scrollBy(int deltaY) {
	}

	protected final void setScrollPosition(int yPos) {
	}

	protected final void scrollPage(boolean up) {
	}

	public final void paint(Graphics g) {
		// Draw background
		g.setColor(Colors.getColor(50));
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(Colors.getColor(51));
		String pleaseWait = "Пожалуйста подождите...";
		int pleaseWaitW = MainCanvas.measureText(pleaseWait, MainCanvas.getCurrentFont());
		// The text's left edge sits half a text width left of centre, and the vertical offset of
		// half a font height centres it on the midline.
		MainCanvas.drawText(g, MainCanvas.screenWidth / 2 - pleaseWaitW / 2, MainCanvas.screenHeight / 2 - (MainCanvas.getFontHeight() / 2), pleaseWait);

	}
}
