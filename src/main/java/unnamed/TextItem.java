package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

/**
 * TextItem - текстовый элемент интерфейса с переносом строк
 */
public class TextItem extends Item {

    /* === Константы режимов переноса === */
    private static int WRAP_NONE = 0;   // Нет переноса
    private static int WRAP_WORD = 1;   // Перенос по словам

    /* === Поля класса === */
    private int wrapMode = WRAP_WORD;   // Текущий режим переноса строк
    private int style = 0;              // Стиль текста (не используется в коде)

    // Коллекции для хранения частей текста
    protected final Vector lines = new Vector(); // Строки текста
    protected final Vector lineY = new Vector(); // Y-координаты строк
    protected final Vector lineX = new Vector(); // X-координаты строк

    /**
     * Конструктор с текстом
     * @param text текст элемента
     */
    public TextItem(String text) {
        this(text, false);
    }

    /**
     * Конструктор с текстом и флагом компактности
     * @param text текст элемента
     * @param compact флаг компактного элемента (продолжает текущую строку)
     */
    public TextItem(String text, boolean compact) {
        this(compact ? (byte) 1 : (byte) 0, text,
                (byte) (MainCanvas.getFontSize()), (byte) 0, 0);
    }

    /**
     * Полный конструктор
     * @param itemFlags флаги элемента (бит 0x01 - компактный)
     * @param text      текст
     * @param fontStyle стиль шрифта для MainCanvas.getFontByStyle
     * @param flags     флаги элемента
     * @param fgColor   цвет текста
     */
    public TextItem(byte itemFlags, String text, byte fontStyle, byte flags, int fgColor) {
        super(itemFlags);
        this.text = text;
        font = MainCanvas.getFontByStyle(fontStyle);
        this.flags = flags;
        textColor = fgColor;
    }

    /**
     * Возвращает ширину элемента (если не разбит на строки)
     * @return ширина в пикселях или 0 если элемент разбит на строки
     */
    protected final int getWidth() {
        return (lines.size() != 0) ? 0 : MainCanvas.measureText(text, font);
    }

    /**
     * Возвращает полную высоту элемента
     * @return высота в пикселях
     */
    public final int getHeight() {
        return getTop() + getLastLineHeight() - top;
    }

    /**
     * Всегда возвращает false: элемент не фокусируется
     * @return false
     */
    public boolean isSelectable() {
        return false;
    }

    /**
     * Расположение текста с учетом переносов строк
     * @param x     начальная X-координата
     * @param y     начальная Y-координата
     * @param h     начальная высота строки
     * @param right правая граница области
     */
    public final void layout(int x, int y, int h, int right) {
        left = x;
        top = y;
        lines.setSize(0);
        lineX.setSize(0);
        lineY.setSize(0);

        text = Smiles.replaceSmiles(text); // Замена смайлов

        // Учет размеров изображения если есть
        int imageWidth = 0;
        if (image != null) {
            imageWidth = image.getWidth();
            if (image.getHeight() > h) {
                h = image.getHeight();
            }
        }

        // Если текст помещается в одну строку - переносы не нужны
        if (imageWidth + MainCanvas.measureText(text, font) < right - x) {
            if (h < MainCanvas.measureTextHeight(text, font)) {
                MainCanvas.measureTextHeight(text, font);
                return;
            }
        } else {
            // Обработка переноса строк
            int w = 0;
            int i = 0;
            int curx = image == null ? x : x + image.getWidth();
            int cury = y;
            StringBuffer line = new StringBuffer();
            int maxWidth = right - x;

            // Основной цикл обработки текста
            while (i < text.length()) {
                char ch = text.charAt(i);
                
                switch (ch) {
                    case '\n':  // Явный перенос строки
                        // Сохраняем текущую строку и начинаем новую
                        w = 0;
                        String s = line.toString();
                        if (h < MainCanvas.measureTextHeight(s, font)) {
                            h = MainCanvas.measureTextHeight(s, font);
                        }
                        lines.addElement(s);
                        lineX.addElement(new Integer(curx));
                        lineY.addElement(new Integer(cury));
                        line = new StringBuffer("");
                        curx = 2;
                        cury += h;
                        maxWidth = right - 2;
                        h = 0;
                        i++;
                        break;
                    case '\r':  // Пропуск возвратов каретки
                        i++;
                        break;
                    default:    // Стандартная обработка символов
                        // Режим переноса по словам
                        if (wrapMode == WRAP_WORD && (ch > ' ' || ch == '\u0000')) {
                            String word = getWordAt(text, i);
                            int wordWidth = MainCanvas.measureText(word, font);
                            
                            // Проверяем нужно ли перенести строку
                            if (wordWidth + w > maxWidth && w != 0) {
                                w = 0;
                                s = DeviceUtil.trimChars(line.toString(), "\n\r\t ");
                                if (h < MainCanvas.measureTextHeight(s, font)) {
                                    h = MainCanvas.measureTextHeight(s, font);
                                }
                                lines.addElement(s);
                                lineX.addElement(new Integer(curx));
                                lineY.addElement(new Integer(cury));
                                line = new StringBuffer();
                                curx = 2;
                                cury += h;
                                maxWidth = right - 2;
                                h = 0;
                                break;
                            }
                            
                            // Добавляем слово в текущую строку
                            line.append(word);
                            w += wordWidth;
                            i += word.length();
                            if (wordWidth + w > maxWidth && curx > 2) {
                                curx = 2;
                                cury += h;
                                maxWidth = right - 2;
                            }
                            break;
                        }
                        // Режим посимвольного переноса (если включен)
                        else if (wrapMode != WRAP_NONE
                                && w + font.charWidth(ch) > maxWidth && w != 0) {
                            s = DeviceUtil.trimChars(line.toString(), "\n\r\t ");
                            if (h < MainCanvas.measureTextHeight(s, font)) {
                                h = MainCanvas.measureTextHeight(s, font);
                            }
                            lines.addElement(s);
                            lineX.addElement(new Integer(curx));
                            lineY.addElement(new Integer(cury));
                            line = new StringBuffer("");
                            w = 0;
                            curx = 2;
                            cury += h;
                            maxWidth = right - 2;
                            h = 0;
                        }
                        // Стандартное добавление символа
                        else {
                            line.append(ch);
                            w += font.charWidth(ch);
                            ++i;
                        }
                        break;
                }
            }
            
            // Добавляем последнюю строку
            String s = DeviceUtil.trimChars(line.toString(), "\n\r\t ");
            if (h < MainCanvas.measureTextHeight(s, font)) {
                MainCanvas.measureTextHeight(s, font);
            }
            lines.addElement(s);
            lineX.addElement(new Integer(curx));
            lineY.addElement(new Integer(cury));
        }
    }

    /**
     * Возвращает правую координату элемента
     * @return X-координата правого края
     */
    public final int getRight() {
        if (lines.size() == 0) {
            int w = MainCanvas.measureText(text, font);
            return left + w
                    + ((image == null) ? 0 : image.getWidth());
        } else {
            return ((Integer) lineX.lastElement()).intValue()
                    + MainCanvas.measureText((String) lines
                    .lastElement(), font);
        }
    }

    /**
     * Возвращает верхнюю координату элемента
     * @return Y-координата верхнего края
     */
    public final int getTop() {
        if (lines.size() == 0) {
            return top;
        } else {
            return ((Integer) lineY.lastElement()).intValue();
        }
    }

    /**
     * Возвращает высоту последней строки элемента с учетом изображения
     * @return высота в пикселях
     */
    public final int getLastLineHeight() {
        String s = lines.size() == 0 ? text : (String) lines
                .lastElement();
        int res = MainCanvas.measureTextHeight(s, font);
        if (image != null) {
            if (image.getHeight() > res) {
                res = image.getHeight();
            }
        }
        return res;
    }

    /**
     * Смещает элемент по вертикали
     * @param dy смещение в пикселях
     */
    public final void shiftY(int dy) {
        for (int i = 0; i < lineY.size(); ++i) {
            int y = ((Integer) lineY.elementAt(i)).intValue();
            lineY.setElementAt(new Integer(y + dy), i);
        }
        top += dy;
    }

    /**
     * Отрисовка элемента при фокусе (ничего не делает)
     * @param g графический контекст
     */
    public void paintFocused(Graphics g) {
    }

    /**
     * Основная отрисовка текста
     * @param g графический контекст
     */
    public void paint(Graphics g) {
        // Отрисовка изображения если есть
        if (image != null) {
            if (top > 0 - image.getHeight()) {
                g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        // Отрисовка текста
        if (lines.size() != 0) {
            // Многострочный текст - отрисовка каждой видимой строки отдельно
            MainCanvas.getFontHeight();
            BaseCanvas screen = MainCanvas.getActiveScreen();
            for (int i = 0; i < lines.size(); i++) {
                {
                    int y = ((Integer) lineY.elementAt(i)).intValue();

                    if (y + screen.contentOffset > 0
                            && y + screen.contentOffset < MainCanvas.screenHeight) {
                        if (lines.elementAt(i) != null) {
                            int x = ((Integer) lineX.elementAt(i)).intValue();
                            String lineText = lines.elementAt(i).toString();
                            MainCanvas.drawRichTextClipped(g, x, y, lineText, 0, lineText.length(), font, textColor);
                        }
                    }
                }
            }
        } else {
            // Однострочный текст - отрисовка в одну строку
            {
                MainCanvas.drawRichText(g, left
                        + (image != null ? image.getWidth() : 0), top, text, font, textColor);
            }
        }
    }

    /**
     * Проверяет попадание точки в границы элемента
     * @param x X-координата точки
     * @param y Y-координата точки
     * @return true если точка внутри элемента
     */
    public final boolean contains(int x, int y) {
        if (lines.size() == 0) {
            // Однострочный текст - простая проверка границ
            if (y >= top && y < top + getHeight() && x >= left
                    && x < left + getWidth()) {
                return true;
            }
        } else {
            // Многострочный текст - проверка каждой строки
            for (int i = 0; i < lines.size(); ++i) {
                int x1 = ((Integer) lineX.elementAt(i)).intValue();
                int y1 = ((Integer) lineY.elementAt(i)).intValue();
                String s = (String) lines.elementAt(i);
                if (y >= y1 && y < y1 + MainCanvas.measureTextHeight(s, font)
                        && x >= x1 && x < x1 + MainCanvas.measureText(s, font)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Извлекает слово из строки, начиная с указанной позиции
     * @param s строка для поиска слова
     * @param pos начальная позиция
     * @return слово как строку
     */
    private static String getWordAt(String s, int pos) {
        StringBuffer res = new StringBuffer();
        char c = s.charAt(pos); // Первый символ слова
        // Собираем символы слова до первого пробела или конца строки
        while (pos < s.length() && (c > ' ' || c == '\u0000')) {
            res.append(c);

            // Нулевой символ берётся вместе со следующим за ним символом
            if (c == '\u0000') {
                ++pos;
                c = s.charAt(pos);
                res.append(c);
                break;
            }

            ++pos;
            if (pos < s.length()) {
                c = s.charAt(pos);
            }
        }
        return res.toString();
    }
}
