package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import ru.calravo.mobile.Host;
import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

public class PageTest {
    /** A link's payload: the server request [0][short type][int 0]. */
    private static String request(int type) {
        return "[s 7][b 0][s " + type + "][i 0]";
    }

    /** Sends a page packet: title, then the header fields and items as PacketReader.readPage reads them. */
    private static Page show(String title, String head, int items, byte[] elements) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(ConnectionState.encodeFields("[u " + title + "]" + head + "[s " + items + "]"));
        body.write(elements);
        Host.send(PacketReader.PAGE, body.toByteArray());
        Host.waitFor(() -> title.equals(MainCanvas.defaultScreen.currentPage().title));
        return MainCanvas.defaultScreen.currentPage();
    }

    private static byte[] fields(String fields) {
        return ConnectionState.encodeFields(fields);
    }

    @Before
    public void start() throws Exception {
        Host.start();
        Host.clearDialogs();
        Yapp.loggedIn = true;
    }

    @Test
    public void aPagePacketShowsItsItemsTitleSelectionAndMenu() throws Exception {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        items.write(fields("[b 1][b 0][u Текст][b 0][b 0][i 0]"
                + "[b 2][b 0][u Ссылка][b 0][b 0][i 0][i 255]" + request(51)
                + "[b 3][b 0][u ][u Имя][i 0][s 32][i 0]"
                + "[b 4][b 0][u Город][u ][i 0][b 2][u Москва][u Питер]"
                + "[b 5][b 0][u Кнопка][b 0]" + request(52)
                + "[b 6][b 0][u Пункт][u подпись][b 0]" + request(53)
                + "[b 7][b 0][b 1][s 0]"));
        InputStream png = getClass().getResourceAsStream("/p0.png");
        byte[] image = png.readAllBytes();
        items.write(fields("[i " + image.length + "]"));
        items.write(image);
        items.write(fields("[b 8][b 0][b 1][u Галочка][i 0][b -1]"
                + "[b 9][s 77][s 10][s 3][s 5][u x][b 11][i 100][i 2][i 255]"));
        Page page = show("Всё", "[b 1][b 0][b 0][b 4][b 4][i 0][s 0][b 1][u Ещё][u Обновить]" + request(62),
                10, items.toByteArray());

        Class[] kinds = { TextItem.class, TextBlock.class, TextField.class, ChoiceItem.class, ButtonItem.class,
                ListItem.class, PictureElement.class, CheckBox.class, NumberPicker.class, ColorStrip.class };
        for (int i = 0; i < kinds.length; i++) assertSame(kinds[i], page.children.elementAt(i).getClass());
        assertEquals(4, page.selectedItem);
        assertTrue(page.keepAlive);
        assertSame(MainCanvas.defaultScreen, MainCanvas.getCurrentScreen());
        assertEquals(16, ((Item) page.children.elementAt(6)).getHeight());
        // the page's menu takes the place of the default menu's disabled "Дополнительно"
        MenuNode menu = MainCanvas.defaultScreen.createDefaultMenu();
        assertSame(page.pageMenu, menu.getChild(menu.getChildCount() - 2));
        assertEquals("Обновить", page.pageMenu.getChild(0).getTitle());
    }

    @Test
    public void keysMoveTheFocusActivateAndGoBack() throws Exception {
        show("Первая", "[b 1][b 0][b 0][b -1][b 4][i 0][s 0][b 0]", 0, new byte[0]);
        Page page = show("Вторая", "[b 1][b 0][b 0][b -1][b 4][i 0][s 0][b 0]", 3,
                fields("[b 5][b 0][u Первая][b 0]" + request(51) + "[b 1][b 0][u Текст][b 0][b 0][i 0]"
                        + "[b 5][b 0][u Вторая][b 0]" + request(52)));
        Host.press(-2);
        assertEquals(0, page.selectedItem);
        Host.press(-2);
        assertEquals(2, page.selectedItem);
        Host.press(-1);
        assertEquals(0, page.selectedItem);
        Host.press(-5);
        Host.message(51);
        assertEquals("Назад", MainCanvas.defaultScreen.getRightLabel());
        Host.press(-7);
        assertEquals("Первая", MainCanvas.defaultScreen.currentPage().title);
        Host.press(-6);
        assertTrue(MainCanvas.defaultScreen.menuOpen);
        Host.press(-7);
        assertFalse(MainCanvas.defaultScreen.menuOpen);

        // a page on a new stack is a tab of its own: Left and Right switch tabs; 6 and 4 scroll
        int tab = MainCanvas.defaultScreen.stackIndex;
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        for (int i = 0; i < 30; i++) lines.write(fields("[b 1][b 0][u Строка " + i + "][b 0][b 0][i 0]"));
        page = show("Вкладка", "[b 1][b 0][b 0][b -1][b 5][i 0][s 0][b 0]", 30, lines.toByteArray());
        assertEquals(tab + 1, MainCanvas.defaultScreen.stackIndex);
        Host.press('6');
        assertEquals(MainCanvas.defaultScreen.computeViewHeight(), page.scrollY);
        Host.press('4');
        assertEquals(0, page.scrollY);
        Host.press(-3);
        assertEquals("Первая", MainCanvas.defaultScreen.currentPage().title);
        Host.press(-4);
        assertSame(page, MainCanvas.defaultScreen.currentPage());
    }

    @Test
    public void longLabelsStayOnTheirButtonsAndAnImageStripWithoutAnImageDrawsNothing() throws Exception {
        String label = "[u Очень длинная подпись, которая не помещается на кнопке]";
        Page page = show("Подписи", "[b 1][b 0][b 0][b -1][b 4][i 0][s 0][b 0]", 3,
                fields("[b 5][b 0]" + label + "[b 0][s 0][b 6][b 0]" + label + "[u ][b 0][s 0][b 11][i 40][i 2][i -1]"));
        Image image = Image.createImage(2 * MainCanvas.screenWidth, MainCanvas.screenHeight);
        Graphics g = image.getGraphics();
        int[] row = new int[image.getWidth()];
        for (int i = 0; i < 3; i++) {
            Item item = (Item) page.children.elementAt(i);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            item.paint(g);
            for (int y = item.top; y < item.top + item.getHeight(); y++) {
                image.getRGB(row, 0, row.length, 0, y, row.length, 1);
                for (int x = item.getRight(); x < row.length; x++) assertEquals(0xFFFFFFFF, row[x]);
            }
        }
    }

    @Test
    public void aThumbLetGoBelowThePageIsReleasedAndMenuRowsAreHitWherePainted() throws Exception {
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        for (int i = 0; i < 40; i++) lines.write(fields("[b 1][b 0][u Строка " + i + "][b 0][b 0][i 0]"));
        Page page = show("Ползунок", "[b 1][b 0][b 0][b -1][b 4][i 0][s 0][b 0]", 40, lines.toByteArray());
        BrowserScreen screen = MainCanvas.defaultScreen;
        int x = MainCanvas.screenWidth - 1, top = screen.contentTop, bottom = top + screen.viewHeight;
        screen.onPointerPressed(x, top + 1); // takes the thumb
        screen.handlePoint(x, bottom + 2); // and lets it go on the bottom bar
        screen.onPointerPressed(x, bottom - 2); // a page down on the bar below the thumb
        int scrolled = page.scrollY;
        screen.onPointerDragged(x, top + 20);
        assertEquals(scrolled, page.scrollY);

        // a tap on the lowest pixel row of "Библиотека" picks it and runs its request
        Host.press(-6);
        int fh = MainCanvas.getFontHeight();
        int menuTop = MainCanvas.screenHeight - screen.currentMenu.getChildCount() * fh - MainCanvas.footerBar.getHeight() - 4;
        screen.onPointerPressed(10, menuTop + 2 + 3 * fh - 1);
        screen.handlePoint(10, menuTop + 2 + 3 * fh - 1);
        Host.message(51);
        assertFalse(screen.menuOpen);
    }

    @Test
    public void formValuesGoBackWithTheRequest() throws Exception {
        Page page = show("Анкета", "[b 1][b 0][b 0][b 0][b 4][i 0][s 0][b 0]", 6,
                fields("[b 3][b 0][u ][u Имя][i 0][s 32][i 0]"
                        + "[b 4][b 0][u Город][u Москва][i 0][b 2][u Москва][u Питер]"
                        + "[b 8][b 0][b 1][u Да][i 0][b 7][b 8][b 0][b 0][u Нет][i 0][b 7]"
                        + "[b 9][s 77][s 10][s 3][s 5][s 5][b 91][b 98][b 32][b 1][b 93]"
                        + "[b 5][b 0][u Отправить][b 0]" + request(60)));
        Host.press(-5);
        ItemOpener editor = (ItemOpener) Yapp.display.getCurrent();
        editor.setString("Иван");
        editor.commandAction(editor.okCommand, editor);
        Host.press(-2);
        Host.press(-5);
        ChoiceForm choice = (ChoiceForm) Yapp.display.getCurrent();
        ((javax.microedition.lcdui.ChoiceGroup) choice.get(0)).setSelectedIndex(1, true);
        Field ok = ChoiceForm.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        choice.commandAction((Command) ok.get(choice), choice);
        Host.press(-2);
        Host.press(-2);
        Host.press(-5); // the radio button "Нет" clears "Да"
        Host.press(-2);
        Host.press('6');
        Host.press(-5); // the number picker sends its own form
        DataInputStream in = Host.message(77);
        assertEquals(1, in.readInt());
        assertEquals(4, in.readByte());
        assertTrue(MainCanvas.defaultScreen.awaitingReply);
        Host.press(-2);
        Host.press(-5);
        in = Host.message(60);
        in.readInt();
        assertEquals("Иван", in.readUTF());
        assertEquals("Питер", in.readUTF());
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
    }

    @Test
    public void gridLayoutSpreadsEachRowEvenly() throws Exception {
        Page page = show("Сетка", "[b 1][b 0][b 2][b -1][b 4][i 0][s 0][b 0]", 3,
                fields("[b 11][i 40][i 10][i 0][b 11][i 40][i 20][i 0][b 11][i 40][i 10][i 0]"));
        int gap = MainCanvas.screenWidth - 4 - MainCanvas.scrollbarThumb.getWidth();
        int padding = (gap - 80) / 3;
        assertEquals(padding, ((Item) page.children.elementAt(0)).left);
        assertEquals(2 * padding + 40, ((Item) page.children.elementAt(1)).left);
        assertEquals(6 + 5, ((Item) page.children.elementAt(0)).top);
        assertEquals((gap - 40) / 3, ((Item) page.children.elementAt(2)).left);
        assertEquals(6 + 20 + 6, ((Item) page.children.elementAt(2)).top);
    }

    @Test
    public void timedPayloadReplacedItemAndDialogPackets() throws Exception {
        // the page's payload goes out once its timeout has passed, though the focused button's
        // scrolling text repaints the screen on every frame
        show("Ждите", "[b 1][b 0][b 0][b 0][b 4][i 3500][s 7][b 0][s 61][i 0][b 0]", 1,
                fields("[b 5][b 0][u Подождите, пожалуйста, идёт загрузка страницы][b 0][s 0]"));
        Host.message(61);

        Page page = show("Замена", "[b 1][b 0][b 0][b -1][b 4][i 0][s 0][b 0]", 1,
                fields("[b 1][b 0][u Было][b 0][b 0][i 0]"));
        Host.send(PacketReader.REPLACE_ITEM, fields("[b 0][s 0][b 1][b 1][b 0][u Стало][b 0][b 0][i 0]"));
        Host.waitFor(() -> "Стало".equals(((Item) page.children.elementAt(0)).getText()));
        Host.send(PacketReader.REPLACE_ITEM, fields("[b 0][s 9][b 1][b 1][b 0][u Ошибка][b 0][b 0][i 0]"));
        DataInputStream in = Host.message(68);
        in.readInt();
        assertEquals(9, in.readShort());
        assertEquals("Стало", ((Item) page.children.elementAt(0)).getText());

        // a dialog with a key closes on that key and hands its payload on for any other key
        Host.send(PacketReader.DIALOG, fields("[u Внимание][u Текст][b 3][b 1]" + request(96)));
        Host.waitFor(() -> MainCanvas.dialogs.size() == 1);
        Thread.sleep(300); // a key goes to the dialog that was last painted
        Host.press('5');
        Host.message(96);
        assertEquals(0, MainCanvas.dialogs.size());
    }
}
