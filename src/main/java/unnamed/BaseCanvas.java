package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

/**
 * Базовый класс экранов приложения.
 * Содержит общую логику обработки ввода, статусной строки и меню.
 */
public abstract class BaseCanvas implements PointHandler {
    // Состояние и конфигурация
    private volatile boolean expanded = false; // Режим полноэкранного отображения
    /**
     * When true, keys and pointer events go to currentMenu instead of the screen, and the view
     * height stops subtracting the bottom bars.
     */
    public  volatile boolean menuOpen  = false; // Режим открытого меню

    public volatile boolean needsRepaint = true; // Флаг необходимости перерисовки

    protected volatile int contentTop    = 0;
    protected volatile int viewHeight = MainCanvas.screenHeight; // Высота видимой области

    // Меню
    public final MenuNode mainMenu = new MenuNode("Главное меню", Message.request((short) 8));
    protected MenuNode defaultMenu; // Меню по умолчанию
    protected MenuNode currentMenu; // Текущее меню

    // Статусная строка
    private String statusText     = "";
    /**
     * Progress in percent for the footer bar; -1 means unknown progress. setProgress also forces
     * -1 whenever awaitingReply is off.
     */
    private int    progress       = -1;
    public  boolean awaitingReply = false; // Ждёт ответа сервера
    protected boolean disabled    = false; // Флаг отключённого элемента

    // Родительский элемент
    public BaseCanvas parent = null;

    // Работа со scrollbar
    protected int scrollGrabOffset = -1; // Позиция захвата скроллбара
    /**
     * -1 means no drag has started since the last content press; onItemClick fires only while it
     * is still -1.
     */
    protected int lastDragY        = -1; // Последняя позиция перетаскивания

    /**
     * -1 when the press landed on the scrollbar strip, so later drags move the thumb instead of
     * scrolling content.
     */
    private int pressY = -1;
    protected PointHandler pressedItem; // Итем, на котором оказались при нажатии

    public int contentOffset; // Вертикальное смещение содержимого при отрисовке

    public final void reset() {
        statusText    = "";
        progress      = -1;
        awaitingReply     = false;
        needsRepaint  = true;
    }

    public final int getContentTop() {
        return contentTop;
    }

    /**
     * Инициализация меню по умолчанию
     */
    public void initMenu() {
        if (defaultMenu != null) {
            currentMenu = defaultMenu;
        } else {
            currentMenu = createDefaultMenu();
        }
    }

    // === Размеры и области ===
    public final boolean isExpanded() { return expanded; }

    /**
     * expanded must be stored first: computeViewHeight and getHeaderHeight both read it.
     */
    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        viewHeight = computeViewHeight();
        contentTop = getHeaderHeight();
    }

    public final int getHeaderHeight() { return expanded ? 0 : MainCanvas.headerBar.getHeight(); }
    public final int getAvailableHeight() { return expanded ? MainCanvas.screenHeight : MainCanvas.screenHeight - MainCanvas.footerBar.getHeight(); }

    /**
     * The tab bar takes space only when more than one page stack exists.
     */
    public static int getTabBarHeight() { return MainCanvas.defaultScreen.pageStacks.size() > 1 ? MainCanvas.tabBar.getHeight() : 0; }

    public int computeViewHeight() {
        // В режиме меню - высота экрана за вычетом панели вкладок
        this.viewHeight = menuOpen ? MainCanvas.screenHeight - getTabBarHeight() : getAvailableHeight() - getHeaderHeight();
        return this.viewHeight;
    }

    /**
     * Возвращает заголовок экрана
     */
    protected String getTitle() {
        return AppConfig.version;
    }

    /**
     * Обрабатывает нажатие клавиши или событие геймпада
     * @param keyCode код клавиши
     * @param gameAction код игрового действия
     */
    public void handleKey(int keyCode, int gameAction) {
        // An open menu takes every key, the soft keys included.
        if (menuOpen) {
            if (currentMenu != null) {
                currentMenu.onKey(keyCode, gameAction);
            }
        } else {
            // Нормальное управление
            if (keyCode == AppConfig.leftSoftKey) {
                onLeftSoftKey();
            } else if (keyCode == AppConfig.rightSoftKey) {
                onRightSoftKey();
            } else {
                switch (keyCode) {
                    case '0' -> setExpanded(!expanded);
                    case '1' -> onKey1();
                    case '2' -> onKey2();
                    case '3' -> onKey3();
                    case '4' -> onKey4();
                    case '5' -> onKey5();
                    case '6' -> onKey6();
                    case '7' -> onKey7();
                    case '8' -> onKey8();
                    case '9' -> onKey9();
                    // Game actions are looked at only for non-digit keys; actions with no case are
                    // ignored.
                    default  -> {
                        switch (gameAction) {
                            case Canvas.UP -> onUp();
                            case Canvas.DOWN -> onDown();
                            case Canvas.LEFT -> onLeft();
                            case Canvas.RIGHT -> onRight();
                            case Canvas.FIRE -> onFire();
                        }
                    }
                }
            }
        }
        // A repaint is requested after every key, handled or not.
        needsRepaint = true;
    }

    protected void onKey1() {}
    protected void onKey2() {}
    protected void onKey3() {}
    protected void onKey4() {}
    protected void onKey5() {}
    protected void onKey6() {}
    protected void onKey7() {}
    protected void onKey8() {}
    protected void onKey9() {}
    protected void onFire()  {}
    protected void onUp()    {}
    protected void onDown()  {}
    protected void onLeft()  {}
    protected void onRight() {}

    public void onLeftSoftKey()  { }
    public void onRightSoftKey() { }

    /**
     * Основной метод отрисовки - должен быть реализован в подклассах
     * @param g объект графики для рисования
     */
    public abstract void paint(Graphics g);

    /** Текущая позиция прокрутки для расчёта положения ползунка, по умолчанию 0 */
    public int getScrollPosition() {
        return 0;
    }

    /** Тип экрана (номер, как в MainCanvas.createScreen), реализуется в подклассах */
    public abstract int getScreenType();

    /**
     * Создаёт меню по умолчанию - должно быть реализовано в подклассах
     * @return MenuNode представляющий меню по умолчанию
     */
    protected abstract MenuNode createDefaultMenu();

    // === Общие методы интерфейса ===

    public final void paintScrollbar(Graphics g) {
        int thumbHeight  = getThumbHeight();
        int thumbOffset  = getThumbOffset();

        // Keeps the thumb's bottom edge inside the track.
        if (thumbOffset + thumbHeight > viewHeight) {
            thumbOffset = viewHeight - thumbHeight;
        }

        int sepStart = MainCanvas.screenWidth - MainCanvas.scrollbarTrack.getWidth();
        int sepWidth = MainCanvas.screenWidth - sepStart;

        // 0x14 is Graphics.TOP | Graphics.LEFT.
        g.drawRegion(MainCanvas.scrollbarTrack, 0, 0, sepWidth, viewHeight, 0, sepStart, contentTop, 0x14);
        int fillWidth = MainCanvas.scrollbarThumb.getWidth();
        g.drawRegion(MainCanvas.scrollbarThumb, 0, 0, fillWidth, thumbHeight, 0, sepStart, contentTop + thumbOffset, 0x14);
    }

    private int getThumbOffset() {
        // Thumb offset = viewHeight * scroll / content height; 200 * 400 / 800 = 100. The check
        // avoids dividing by zero.
        return (getContentHeight() > 0) ?
                (viewHeight * getScrollPosition()) / getContentHeight() : 0;
    }

    private int getThumbHeight() {
        // Thumb height scales with the visible share of the content: 200 * 200 / 800 = 50. Content
        // that fits makes the thumb fill the track.
        return (getContentHeight() > viewHeight) ?
                (viewHeight * viewHeight) / getContentHeight() : viewHeight;
    }

    /** Отрисовывает статусную строку и меню (если активно) */
    protected final void paintContent(Graphics g) {

        // The status bar is hidden only when expanded with the menu closed.
        if (!expanded || menuOpen) {
            String title = getTitle();
            String left  = getLeftLabel();
            String right = getRightLabel();

            MainCanvas.drawProgressLayout(g, title, left, right, expanded,
                    progress, statusText, awaitingReply);
        }

        // The menu is drawn after the status bar so it covers it.
        if (menuOpen && currentMenu != null) {
            currentMenu.paint(g, 0, 0);
        }
    }

    /** Лейбл левой софт-кнопки */
    public String getLeftLabel() {
        return !menuOpen ? "Меню" : "Выбрать";
    }

    /** Лейбл правой софт-кнопки */
    public String getRightLabel() {
        // A reply awaited or an open menu gives "Отмена". Otherwise the label is empty unless
        // stackIndex or the current stack size is at least 2; then it is "Закрыть" for a stack
        // under 2 and "Назад" otherwise.
        return !menuOpen && !awaitingReply
                ? MainCanvas.defaultScreen.stackIndex >= 2
                || MainCanvas.defaultScreen.currentStackSize() >= 2
                ? MainCanvas.defaultScreen.currentStackSize() < 2
                ? "Закрыть" : "Назад" : ""
                : "Отмена";
    }

    // === Управление статусной строкой ===

    /** Устанавливает статус */
    public final void setStatusText(String text) {
        // While no reply is awaited the text is dropped, not stored for later.
        if (awaitingReply) {
            statusText = text;
            needsRepaint = true;
        }
    }

    /** Устанавливает прогресс в процентах; без ожидания ответа сбрасывает его */
    public final void setProgress(int percent) {
        if (awaitingReply) {
            progress      = percent;
            needsRepaint  = true;
        } else {
            // No repaint is requested when clearing.
            progress      = -1;
        }
    }

    // === Работа со скроллингом ===

    protected abstract void scrollBy(int deltaY);
    protected abstract void setScrollPosition(int yPos);
    protected abstract void scrollPage(boolean up);

    /** Высота прокручиваемой области для расчёта скроллбара, по умолчанию равна видимой высоте */
    public int getContentHeight()  {
        return viewHeight;
    }
    public void onItemChanged(PointHandler it) { }

    // === Обработка ввода ===

    public final void onPointerPressed(int x, int y) {
        // Presses above the content area are ignored.
        if (y < contentTop) return;

        // Клики в нижнюю строку
        if (y > contentTop + viewHeight) {
            // Left label hit area starts at x=1 and spans the label's width in the bold font.
            if (x >= 1 && x < 1 + MainCanvas.measureText(getLeftLabel(), MainCanvas.selectFont(true))) {
                // Sent through handleKey so an open menu gets it as a key press.
                handleKey(AppConfig.leftSoftKey, 0);
            } else if (x >= MainCanvas.getRightAlignX(getRightLabel())) {
                handleKey(AppConfig.rightSoftKey, 0);
            }
            // A tap in the bottom bar outside both labels does nothing.
            return;
        }

        // The menu gets screen coordinates; contentTop is not yet subtracted.
        if (menuOpen && currentMenu != null) {
            currentMenu.selectAt(x, y);
            return;
        }

        // From here on y is relative to the content area.
        y -= contentTop;
        pressedItem = getItemAt(x, y);
        if (pressedItem != null) {
            onItemChanged(pressedItem);
        }

        // The touch strip is twice the scrollbar track width, wider than the drawn bar.
        if (x >= getScrollbarX()) {
            int thumbTop    = getThumbOffset();
            int thumbBottom = thumbTop + getThumbHeight();

            if (y < thumbTop) {
                scrollPage(true);
            } else if (y > thumbBottom) {
                scrollPage(false);
            } else {
                System.out.println("Grabbed scrollbar cursor at " + scrollGrabOffset);
                // Distance from the thumb top to the finger, kept so the thumb does not jump when
                // dragged.
                scrollGrabOffset = y - thumbTop;
            }

            pressY = -1;
        } else {
            pressY   = y;
            // A fresh press starts as a possible click until the finger moves.
            lastDragY = -1;
        }
    }

    protected static int getScrollbarX() { return MainCanvas.screenWidth - (MainCanvas.scrollbarTrack.getWidth() << 1); }

    public final void onPointerDragged(int x, int y) {
        if (menuOpen && currentMenu != null) {
            currentMenu.selectAt(x, y);
            return;
        }

        if (y < contentTop || y >= contentTop + viewHeight) {
            return;
        }

        y -= contentTop;

        PointHandler item = getItemAt(x, y);
        if (item != null) {
            onItemChanged(item);
        }

        // Обработка перетаскивания текста
        if (pressY != -1) {
            // Начальная инициализация перетаскивания
            if (lastDragY == -1 && ((pressY - y > 5) || (y - pressY > 5))) {
                // Movement of 5 px or less keeps the gesture a click.
                lastDragY = y;
            }

            if (lastDragY != -1 && lastDragY != y) {
                // Moving the finger up gives a positive delta and scrolls forward.
                scrollBy(lastDragY - y);
                needsRepaint = true;
                lastDragY = y;
            }
        }
        // Обработка перетаскивания ползунка скроллбара
        else if (scrollGrabOffset >= 0) {
            System.out.println("target y: " + (y - contentTop - scrollGrabOffset));

            int targetY    = y - scrollGrabOffset;
            // Maps thumb position to content position: finger 120, grab 20, viewHeight 200,
            // content 800 gives 100 * 800 / 200 = 400.
            int absScrollY = getContentHeight() * targetY / viewHeight;

            setScrollPosition(absScrollY);
            needsRepaint = true;
        }
    }

    public final void handlePoint(int x, int y) {
        if (menuOpen && currentMenu != null) {
            currentMenu.handlePoint(x, y);
            return;
        }

        if (y < contentTop || y >= contentTop + viewHeight) {
            scrollGrabOffset = -1;
            return;
        }

        // Must run before pressedItem is cleared, since the click compares against it.
        onItemClick(x, y - contentTop);
        pressedItem = null;

        // Release scrollbar grab
        if (scrollGrabOffset >= 0) {
            System.out.println("Released scrollbar at " + scrollGrabOffset);
            scrollGrabOffset = -1;
        }
    }

    public void onItemClick(int x, int y) {
        // Клик срабатывает, если отпускание пришлось на тот же итем без перетаскивания
        PointHandler it = getItemAt(x, y);
        // The click fires only when the release is on the pressed item and no drag started.
        if (it != null && it == pressedItem && lastDragY == -1) {
            it.handlePoint(x, y);
        }
    }

    /**
     * With no items, pointer clicks never reach an item unless a subclass overrides this.
     */
    public PointHandler getItemAt(int x, int y) { return null; } // Заглушка
}
