package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import ru.calravo.mobile.Host;
import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

public class SmilesTest {

	@Before
	public void start() throws Exception {
		Host.start();
		Host.clearDialogs();
		MainCanvas.refreshScreen();
	}

	@Test
	public void codesBecomeSmilesThatMeasureTheirSize() {
		// every code of the smiles file, in text order, whatever the other codes around it
		assertEquals("\0\0 \0\0 \0\1 \0\1 \0\2\0\2 \0\3 \0\3 \0\4 \0\4x\0\5 \0\5.",
				Smiles.replaceSmiles(":) :-) :( :-( ;);-) :D :-D :P :-Px:O :-O."));
		assertEquals("no codes: ;", Smiles.replaceSmiles("no codes: ;"));

		String text = Smiles.replaceSmiles("a :) b;-)");
		Font font = MainCanvas.getCurrentFont();
		int smiles = Smiles.getWidthAt(0) + Smiles.getWidthAt(2); // 15 each, or 12 from smiles_small.txt
		assertTrue(smiles >= 24);
		assertEquals(MainCanvas.measureText("a  b", font) + smiles, MainCanvas.measureText(text, font));
		assertEquals(Math.max(Smiles.getHeightAt(0), font.getHeight()), MainCanvas.measureTextHeight(text, font));
	}

	@Test
	public void smileDrawsItsCurrentFrameOnly() {
		Smile wink = new Smile("/smiles/wink.png", "15", "15", "2", "600");
		assertEquals(15, wink.getWidth());
		int[] first = drawn(wink);
		assertFalse(wink.update(599));
		assertTrue(wink.update(1));
		int[] second = drawn(wink);
		assertFalse(Arrays.equals(first, second));
		assertFalse(wink.update(1200)); // two frames on: the first one again
		assertArrayEquals(second, drawn(wink));
		assertFalse(new Smile("/smiles/smile.png", "15", "15", "1", "0").update(5000));
	}

	/** The smile drawn at 1,1 on a white 17x17 image: nothing may land outside its 15x15. */
	private static int[] drawn(Smile smile) {
		Image image = Image.createImage(17, 17);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 17, 17);
		smile.draw(g, 1, 1);
		int[] rgb = new int[17 * 17];
		image.getRGB(rgb, 0, 17, 0, 0, 17, 17);
		for (int i = 0; i < 17; i++) {
			for (int edge : new int[] { i, 16 * 17 + i, i * 17, i * 17 + 16 }) {
				assertEquals(0xffffff, rgb[edge] & 0xffffff);
			}
		}
		return rgb;
	}

	@Test
	public void selectorMovesOnTheGridAndInsertsOrCloses() throws Exception {
		BaseCanvas previous = MainCanvas.getCurrentScreen();
		ItemOpener opener = new ItemOpener(new TextField("Поле", "ab", 0));
		opener.commandAction(opener.smileysCommand, opener);
		SmileSelector selector = (SmileSelector) MainCanvas.getCurrentScreen();
		Thread.sleep(200);
		assertSame(MainCanvas.instance, Yapp.display.getCurrent());

		// 6 smiles, 4 a row: 0 1 2 3 / 4 5
		int[] keys = { -1, -1, -3, -2, -2, -4, -4, -4, -1, -2, -3, -2 };
		int[] at = { 4, 0, 5, 1, 5, 0, 1, 2, 2, 2, 1, 5 };
		for (int i = 0; i < keys.length; i++) {
			Host.press(keys[i]);
			assertEquals("key " + i, Smiles.getName(at[i]), selector.getTitle());
		}
		Host.press(AppConfig.leftSoftKey); // the left soft key
		Thread.sleep(200);
		assertEquals("ab\0\5", Smiles.replaceSmiles(opener.getString()));
		assertSame(previous, MainCanvas.getCurrentScreen());
		assertSame(opener, Yapp.display.getCurrent());

		// a tap selects a smile, a second tap on the selected one closes without inserting
		opener.commandAction(opener.smileysCommand, opener);
		selector = (SmileSelector) MainCanvas.getCurrentScreen();
		int x = 0, y = 0;
		while (selector.getItemAt(x, y) != Smiles.getSmile(3)) {
			if (++x == MainCanvas.screenWidth) { x = 0; y++; }
		}
		y += selector.getContentTop();
		for (int tap = 0; tap < 2; tap++) {
			assertSame(selector, MainCanvas.getCurrentScreen());
			selector.onPointerPressed(x, y);
			selector.handlePoint(x, y);
			assertEquals(Smiles.getName(3), selector.getTitle());
		}
		assertSame(previous, MainCanvas.getCurrentScreen());
		assertEquals("ab\0\5", Smiles.replaceSmiles(opener.getString()));

		opener.commandAction(opener.smileysCommand, opener);
		Host.press(AppConfig.rightSoftKey); // the right soft key
		Thread.sleep(200);
		assertSame(previous, MainCanvas.getCurrentScreen());
		assertSame(opener, Yapp.display.getCurrent());
		Yapp.display.setCurrent(MainCanvas.instance);
	}
}
