/*
 * Keeps a browser-style history of pages as a Vector of page stacks, one per tab, where the last
 * Page of the active stack is the one shown. Pages arrive through showPage or addPage and leave
 * through popPage. currentPage clamps stackIndex and returns that top page, and most other methods
 * start from it. Key handlers move the selection between selectable items or set remainingScroll,
 * which animateScroll consumes frame by frame; animateScroll also dispatches a page's timed data
 * once its deadline passes. paint draws the visible items in page coordinates and then the titles
 * of the previous, current and next tab.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

public final class BrowserScreen extends BaseCanvas {
    public static Page sharedPage = null;
    public Vector pageStacks = null; // one stack of pages per tab
    public int stackIndex = 0; // index of the active stack
	/**
	 * Read only by showPage: when it is 1 and newStackPending is set, a fresh stack is inserted at
	 * index 0; when it is above 1, low stack indexes force a new stack.
	 */
	public int tabCount = 0;
	/**
	 * Set by onRightSoftKey before popPage, and cleared by showPage and by popPage on a kind 2
	 * page. While true, animateScroll holds back the pending page's data.
	 */
	public boolean goingBack = false;
	/**
	 * Consumed by showPage together with tabCount == 1, then reset there.
	 */
	public boolean newStackPending = false;
	/**
	 * Set by handleKey and consumed by the very next showPage, which then returns without changing
	 * any stack.
	 */
	private boolean suppressNextPage = false;
    /**
     * LIFO of stack references. saveCurrentStack pushes one and takeSavedStack pops it, so the
     * reply to a request lands on the stack that was active when the request was sent.
     */
    private Vector savedStacks = null;
    public static int scrollSpeed = 125; // pixels per second

    public BrowserScreen() {
        super();
        pageStacks = new Vector();
        savedStacks = new Vector();
    }
 
    /**
     * Has the side effect of clamping stackIndex into 0..size-1 whenever stacks exist, which is
     * why some callers invoke it only for that. For example, with 3 stacks and stackIndex 5 the
     * index becomes 2. Returns null when there are no stacks or the active stack is empty.
     */
    public final Page currentPage() {
        if (stackIndex < 0) {
            stackIndex = 0;
        } else if (stackIndex >= pageStacks.size() && pageStacks.size() > 0) {
            stackIndex = pageStacks.size() - 1;
        }

        if (stackIndex >= 0 && stackIndex < pageStacks.size()) {
            Vector stack = (Vector) this.pageStacks.elementAt(stackIndex);
            if (stack.size() > 0) {
                return (Page) stack.lastElement();
            }
        }
        return null;
    }

    /**
     * Does no clamping of its own and indexes pageStacks directly, so callers call currentPage
     * first to bring stackIndex into range.
     */
    public final int currentStackSize() {
        return ((Vector) this.pageStacks.elementAt(stackIndex)).size();
    }
	
	/**
	 * Stores the active Vector itself, not a copy, so pages added to it later are visible through
	 * the saved reference.
	 */
	public final void saveCurrentStack() {
		Vector stack = (Vector) pageStacks.elementAt(stackIndex);
        savedStacks.addElement(stack);
	}
	
	/**
	 * Pops the most recently saved stack. When none is saved, it falls back to the active stack.
	 */
	public final Vector takeSavedStack() {
        if (this.savedStacks.size() > 0) {
            Vector stack = (Vector) this.savedStacks.lastElement();
            this.savedStacks.removeElementAt(this.savedStacks.size() - 1);
            return stack;
        }
        return (Vector)pageStacks.elementAt(stackIndex);
	}

    /**
     * The deadline is the current time plus the page's timeoutMs. For example, a timeoutMs of 3000
     * lets animateScroll dispatch the data about 3 s later.
     */
    private void setPendingPage(Page page) {
        this.pendingPage = page;
        if (this.pendingPage != null) {
            this.pendingDeadline = System.currentTimeMillis() + this.pendingPage.timeoutMs;
        }
    }

    /**
     * Long.MAX_VALUE keeps the test pendingDeadline < now in animateScroll from ever passing.
     */
    private void clearPendingPage() {
        this.pendingPage = null;
        this.pendingDeadline = Long.MAX_VALUE;
    }

    private volatile Page pendingPage;
    private volatile long pendingDeadline = Long.MAX_VALUE; // time after which the pending page's data is dispatched
    /**
     * Positive values scroll down and negative values scroll up. The focus methods set it,
     * animateScroll drains it, and addPage, showPage and the soft keys reset it to 0.
     */
    private int remainingScroll; // remaining distance of the scroll animation

    public static final int[] scrollSpeeds = { 50, 95, 125, 220,
            275 };

    // per-frame step of the scroll animation,
    // also dispatches the pending page's data once its timeout has passed
    public final boolean animateScroll(long elapsedMs) {
        Page page = this.currentPage();

        // Data is dispatched only while its page is still on top, no back navigation is in
        // progress, the menu is closed and the deadline has passed.
        if (pendingPage != null
                && page == pendingPage
                && pendingPage.data != null
                && !goingBack
                && !menuOpen
                && pendingDeadline < System.currentTimeMillis()) {
            byte[] data = pendingPage.data;
            // The pending state is cleared before dispatching, so the data goes out once even
            // though this method runs every frame.
            pendingPage = null;
            this.pendingDeadline = Long.MAX_VALUE;

            // A first byte of 0 sends the data as a new Message and first saves the active stack,
            // so showPage later puts the answer there. Any other first byte hands the data to
            // PacketReader.
            if (data[0] == 0) {
                saveCurrentStack();
                ConnectionState.enqueue(new Message(data));
            } else {
                PacketReader.receiveData(data);
            }
        }

        // Scroll down if distance remains
        if (remainingScroll > 0) {
            // Distance for this frame is elapsedMs * scrollSpeed / 1000. For example, 40 ms at 125
            // px/s moves 5 px. Capping it at the remaining distance keeps the animation from
            // overshooting its target.
            long delta = elapsedMs * scrollSpeed / 1000L;
            if (remainingScroll < delta) {
                delta = remainingScroll;
            }
            this.remainingScroll = (int) (remainingScroll - delta);
            page.scrollY = (int) (page.scrollY + delta);

            // Keeps the bottom of the view from passing the end of the page. For example, with
            // height 500, a view of 300 and scrollY 210, scrollY becomes 200.
            if (page.scrollY + computeViewHeight() > page.height) {
                page.scrollY = page.height - computeViewHeight();
            }

            return true;
        } else if (remainingScroll < 0) {
            long delta = elapsedMs * scrollSpeed / 1000L;
            if (-remainingScroll < delta) {
                delta = -remainingScroll;
            }
            this.remainingScroll = (int) (remainingScroll + delta);
            page.scrollY = (int) (page.scrollY - delta);

            if (page.scrollY < 0) {
                page.scrollY = 0;
            }
            return true;
        }

        // Returns true for as long as any distance remains, even on a frame whose delta rounds to
        // 0.
        return false;
    }

    /**
     * A newStack page starts a new stack that becomes active. Otherwise the page either replaces
     * the top of the active stack (replaceLast) or is pushed onto it. The pending timed data is
     * then armed or cleared, as in showPage.
     */
    public final void addPage(Page page) {
        this.remainingScroll = 0;

        if (page.newStack) {
            // init stack with page and add it stack set
            Vector stack = new Vector(5);
            stack.addElement(page);
            this.pageStacks.addElement(stack);
            this.stackIndex = this.pageStacks.size() - 1;
        } else {

            Vector stack = (Vector) this.pageStacks.elementAt(this.stackIndex);
            if (page.replaceLast) {
                stack.setElementAt(page, stack.size() - 1);
            } else {
                stack.addElement(page);
            }
        }

        if (page.timeoutMs > 0 && page.data != null) {
            this.setPendingPage(page);
        } else {
            this.clearPendingPage();
        }

        this.needsRepaint = true;
    }

    /**
     * Acts only above index 1: it activates the previous stack and removes the one that was
     * active, so stacks 0 and 1 are never removed here. For example, at index 3 of 4 stacks it
     * moves to index 2 and drops stack 3.
     */
    public final void goBack() {
        if (this.stackIndex > 1) {
            this.stackIndex--;
            this.pageStacks.removeElementAt(this.stackIndex + 1);
        }
    }

    // draws the visible items of the current page, then the header,
    // the titles of the neighbouring tabs and the footer
    public final void paint(Graphics g) {
        Page page;
        if ((page = this.currentPage()) == null) {
            return;
        }

        g.setColor(page.background);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        
        // The caller's clip is saved so it can be restored after items are drawn inside the
        // narrower content clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Translating by -scrollY + contentTop lets items paint in content coordinates.
        this.contentOffset = -page.scrollY + this.contentTop;
        g.setClip(0, this.contentTop, MainCanvas.screenWidth,
                this.viewHeight);
        g.translate(0, this.contentOffset);
        
        if (page.children.size() > 0) {
            synchronized (page.children) {
                for (int i = 0; i < page.children.size(); i++) {
                    Item item = (Item) page.children.elementAt(i);
					// An item is drawn when it lies fully inside the view, crosses its top edge,
					// or crosses its bottom edge. For example, with scrollY 100, viewHeight 200
					// and an item at top 90 with height 20, the second test matches.
					if(
                        (item.top >=page.scrollY
                        &&
                        item.top+item.getHeight()<=page.scrollY+this.viewHeight)
						||
						(item.top < page.scrollY 
						&& item.top + item.getHeight() > page.scrollY) 
						||
						(item.top < page.scrollY + this.viewHeight
						&& item.top + item.getHeight() > page.scrollY + this.viewHeight)
                    ) {
                        // Only the item at selectedItem is drawn in its focused look.
                        if(i==page.selectedItem) item.paintFocused(g);
                        else item.paint(g);
					}
                }
            }
        }
        
        // Translation and clip are undone first, so the scrollbar, tab bar and content overlay are
        // drawn in screen coordinates.
        g.translate(0, -this.contentOffset);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		this.paintScrollbar(g);
		if(this.getTabBarHeight()>0){
			int y=this.getAvailableHeight()-MainCanvas.tabBar.getHeight()+1;
			g.drawImage(MainCanvas.tabBar, 0, y, 0);
			// The slots i = -1, 0 and 1 show the previous, active and next stack. The active slot
			// uses colour 69 and the neighbours use colour 70.
			for(int i = -1;i<=1;i++){
				int color=i==0?
					Colors.getColor(69):Colors.getColor(70);
				int index = stackIndex + i;
				Vector stack;
				// The title is null for an index outside pageStacks or for an empty stack, and
				// that slot is then skipped.
				String title = index >= 0 && index < pageStacks.size()
						&& (stack = (Vector) pageStacks.elementAt(index)).size() > 0
						? ((Page) stack.lastElement()).title : null;
				if(title!=null){
					// A slot is MessengerAccount.tabWidth wide, starting at tabWidth * (i + 1).
					// Titles too wide for the slot are ellipsized from its left edge.
					if(MainCanvas.measureText(title, MainCanvas.getCurrentFont())>MessengerAccount.tabWidth){							
							MainCanvas.drawTextEllipsized(g, MessengerAccount.tabWidth*(i+1)+1, y, MessengerAccount.tabWidth-2,
							title, false, color);
					} else {
						// Titles that fit are centred in their slot. With tabWidth 80 and a 40 px
						// title, the middle slot draws at 80 + 40 - 20 = 100.
						MainCanvas.drawTextEllipsized(g, MessengerAccount.tabWidth*(i+1)+MessengerAccount.tabWidth/2-MainCanvas.measureText(title, MainCanvas.getCurrentFont())/2, y,
							MessengerAccount.tabWidth, title, false, color);
					}
				}
			}
		}
		
        // Drawn last, so it lies over everything painted before it.
        this.paintContent(g);
    }

    /**
     * Also stores the result in viewHeight, which paint, setScrollPosition and the item searches
     * read, so it must run before they rely on that value. With the menu open, only the tab bar is
     * subtracted from the full screen height.
     */
    public final int computeViewHeight() {
        return this.viewHeight = menuOpen
                ? MainCanvas.screenHeight - this.getTabBarHeight()
                : this.getAvailableHeight() - this.getHeaderHeight()
                        - this.getTabBarHeight();
    }

    /**
     * With a custom menu, its children are copied into a new root, and the page's own menu is
     * inserted just before the second-to-last child. For example, with 5 children it goes before
     * child 3. A page menu with exactly one child contributes that child directly; otherwise the
     * node is added only when enabled. With fewer than 2 custom entries, the page menu never
     * appears.
     */
    public final void buildMenuTree() {
        if (defaultMenu != null) {
            MenuNode root = new MenuNode("root");
            Page page = currentPage();
            MenuNode pageMenu = null;
            if (page != null && page.pageMenu != null) {
                pageMenu = page.pageMenu;
            }
            for (int i = 0; i < defaultMenu.getChildCount(); i++) {
                // the page's own menu goes before the last two entries
                if (i == defaultMenu.getChildCount() - 2 && pageMenu != null) {
                    if (pageMenu.getChildCount() == 1) {
                        root.addChild(pageMenu.getChild(0));
                    } else if (pageMenu.enabled) {
                        root.addChild(pageMenu);
                    }
                    root.addChild(defaultMenu.getChild(i));
                } else {
                    root.addChild(defaultMenu.getChild(i));
                }
            }
            currentMenu = root;
            return;
        }
        currentMenu = createDefaultMenu();
    }

    /**
     * The first two entries appear only when logged in. The camera submenu is disabled when video
     * capture is unsupported, and the SMS submenu is enabled only when logged in. The entry before
     * the last is a disabled placeholder unless the current page has a pageMenu, which takes its
     * place.
     */
    public final MenuNode createDefaultMenu() {
        MenuNode root = new MenuNode("root");
        if (Yapp.loggedIn) {
            root.addChild(new MenuNode("\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e", Message.request((short) 8)));
            root.addChild(new MenuNode("\u041e\u0431\u0449\u0430\u0439\u0441\u044f", Message.request((short) 199)));
        }
        root.addChild(new MenuNode("\u0411\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0430", Message.request((short) 51)));
        MenuNode camera = new MenuNode("\u0424\u043e\u0442\u043e\u043a\u0430\u043c\u0435\u0440\u0430");
        camera.addChild(new MenuNode("\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0441\u043d\u0438\u043c\u043e\u043a",
                Message.request((short) 5)));
        camera.addChild(new MenuNode("\u0424\u043e\u0442\u043e \u0432 \u0431\u0443\u0444\u0435\u0440\u0435", Message.request((short) 6)));
        if (!AppConfig.videoCaptureSupported) {
            camera.enabled = false;
        }
        root.addChild(camera);
        MenuNode sms = new MenuNode("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c SMS");
        sms.addChild(new MenuNode("\u0420\u0430\u0437\u0431\u0443\u0434\u0438\u0442\u044c \u0434\u0440\u0443\u0433\u0430",
                Message.request((short) 10)));
        sms.addChild(new MenuNode("\u041e\u0431\u044b\u0447\u043d\u0430\u044f SMS", Message.request((short) 12)));
        sms.enabled = Yapp.loggedIn;
        root.addChild(sms);
        root.addChild(new MenuNode("\u0411\u0440\u0430\u0443\u0437\u0435\u0440", new byte[]{0, 22, -87, 0, 0, 0, 0}));
        root.addChild(new MenuNode("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", Message.request((short) 52)));
        MenuNode extra = new MenuNode((byte) 5, "\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e");
        extra.enabled = false;
        Page page;
        if ((page = currentPage()) != null && page.pageMenu != null) {
            extra = page.pageMenu;
        }
        root.addChild(extra);
        root.addChild(new MenuNode("\u0412\u044b\u0445\u043e\u0434", Message.request((short) 53)));
        return root;
    }

    /**
     * A non-null menu makes buildMenuTree use it instead of createDefaultMenu.
     */
    public final void setCustomMenu(MenuNode defaultMenu) {
        this.defaultMenu = defaultMenu;
    }

    /**
     * Returns null when nothing is selected (selectedItem is negative) or when the selected item
     * is not selectable. The children Vector is locked, as in the other readers here, while it is
     * indexed.
     */
    private Item getSelectedItem() {
        Page page;
        synchronized ((page = this.currentPage()).children) {
            return page.selectedItem >= 0
                    && page.children.elementAt(page.selectedItem) != null
                    && ((Item) page.children.elementAt(page.selectedItem)).isSelectable() ? (Item) page.children.elementAt(page.selectedItem)
                    : null;
        }
    }

    public final void onLeft() {
        moveToPreviousTab();
    }

    /**
     * A selected NumberPicker gets key 4 first, and the page scrolls back a screen only if
     * handleKey returns true. Without a picker, the previous stack becomes active, stopping at
     * index 0.
     */
    public final void moveToPreviousTab() {
        Item item;
        if ((item = this.getSelectedItem()) instanceof NumberPicker) {
            if (item.handleKey('4', Canvas.LEFT)) {
                this.scrollBackward();
                return;
            }
        } else {
            if (stackIndex > 0) {
                this.stackIndex--;
            }
			this.needsRepaint=true;
		}
    }

    public final void onRight() {
        moveToNextTab();
    }

    /**
     * Past the last stack, this reopens the first page of stack 1 as a new stack through showPage,
     * unless that page is already on top at index 2 or above. An exception here, such as an index
     * out of range when fewer than two stacks exist, is printed and ignored.
     */
    public final void moveToNextTab() {
        Item item;
        if ((item = this.getSelectedItem()) instanceof NumberPicker) {
            if (item.handleKey('6', Canvas.RIGHT)) {
                this.scrollForward();
                return;
            }
        } else {
            if (this.stackIndex < this.pageStacks.size() - 1) {
                this.stackIndex++;
            } else {
                try {
                    Page current = this.currentPage();
                    Vector stack = ((Vector) this.pageStacks.elementAt(1));
                    Page first = (Page) stack.elementAt(0);
                    if (this.stackIndex < 2
                            || current != first) {
                        first.newStack = true;
                        this.showPage(first);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
		    this.needsRepaint=true;
        }
    }

    /**
     * The down key and key 8 both move the focus forward; onUp and onKey2 below move it back.
     */
    public final void onDown() {
        this.focusNextItem();
    }

    public final void onKey8() {
        this.focusNextItem();
    }

    public final void onUp() {
        this.focusPreviousItem();
    }

    public final void onKey2() {
        this.focusPreviousItem();
    }

    public final void onShow() {
	
	}

    public final void onHide() {
    }

    public final void onFire() {
        this.activateSelected();
    }

    /**
     * The list-mode key ("Отмена") while a request is in flight makes the next showPage call do
     * nothing.
     */
    public final void handleKey(int keyCode, int gameAction) {
        // Applies only while the menu is closed and a reply is awaited; every other key goes to
        // the base handler.
        if (!menuOpen && awaitingReply
                && keyCode == AppConfig.rightSoftKey) {
            suppressNextPage = true;
            this.needsRepaint = true;
            return;
        }
        super.handleKey(keyCode, gameAction);
    }

    // goes back one page in the current stack
    public final void onRightSoftKey() {
        this.remainingScroll = 0;
        // Called for its clamping of stackIndex, so that currentStackSize indexes a valid stack.
        this.currentPage();
		if(this.currentStackSize() > 0){
            // Set before popPage so that animateScroll holds back timed data until a new page is
            // shown.
            goingBack = true;
            popPage(false);
		}
    }

    /**
     * The menu is rebuilt on every opening, so it reflects the pageMenu of whichever page is on
     * top now.
     */
    public final void onLeftSoftKey() {
        this.remainingScroll = 0;
        this.buildMenuTree();
        menuOpen = true;
        MainCanvas.playSound(4);
    }

    public final String getTitle() {
        return this.currentPage().title;
    }
    
    public final int getScreenType() {
        return 1;
    }

    public final int getScrollPosition() {
        return this.currentPage().scrollY;
    }

    public final int getContentHeight() {
        return this.currentPage().height;
    }

    /**
     * Clamps the value into 0..height-viewHeight, and uses 0 when the page is shorter than the
     * view. For example, with height 500, viewHeight 300 and a request of 350, scrollY becomes
     * 200; a request of -5 gives 0. It relies on the cached viewHeight.
     */
    protected final void setScrollPosition(int newScrollY) {
        Page page;
        page = this.currentPage();
        page.scrollY = newScrollY < 0 ? 0
                : newScrollY > page.height - this.viewHeight ? page.height < this.viewHeight ? 0
                        : page.height - this.viewHeight
                        : newScrollY;
    }

    protected final void scrollBy(int delta) {
        this.setScrollPosition(this.currentPage().scrollY + delta);
    }

    protected final void scrollPage(boolean pageUp) {
        if (pageUp) {
            this.scrollBackward();
        } else {
            this.scrollForward();
        }
    }

    /**
     * With no selectable item the page scrolls back a screen; otherwise the item sees key 4 first
     * and the page scrolls only if handleKey returns true. onKey6 does the same forward.
     */
    public final void onKey4() {
        Item item;
        if ((item = this.getSelectedItem()) == null || item.handleKey('4', Canvas.LEFT)) {
            this.scrollBackward();
        }
    }

    public final void onKey6() {
        Item item;
        if ((item = this.getSelectedItem()) == null || item.handleKey('6', Canvas.RIGHT)) {
            this.scrollForward();
        }
    }

    /**
     * Only a selectable item is committed, and a repaint is requested before commit runs.
     */
    public final void activateSelected() {
        Item item;
        if ((item = this.getSelectedItem()) != null) {
            this.needsRepaint = true;
            item.commit();
        }
    }

    // scrolls down by one screen
    private void scrollForward() {
        Page page = this.currentPage();
        int dy;
        if ((dy = this.computeViewHeight()) < page.height) {
            if (page.scrollY + dy >= page.height - dy) {
                page.scrollY = page.height - dy;
            } else {
                page.scrollY += dy;
            }
        }
        
        if(page.scrollY>0)dy = this.computeViewHeight();
        if (dy < page.height) {
            if (page.scrollY + dy >= page.height - dy) {
                page.scrollY = page.height - dy;
            }
        } else {
            page.scrollY = 0;
        }
    }

    // scrolls up by one screen
    private void scrollBackward() {
        Page page = this.currentPage();
        int dy = this.computeViewHeight();
        if (page.scrollY >= dy) {
            page.scrollY -= dy;
        } else {
            page.scrollY = 0;
        }
    }

    // moves the selection to the previous selectable item, or scrolls up
    private void focusPreviousItem() {
        Page page;
        if ((page = this.currentPage()) == null) {
            return;
        }

        int i, dy = this.computeViewHeight();
        
        if (this.hasSelectionInView()) {
            i = this.findPrevSelectable();
        } else {
            i = this.findLastSelectable(page.scrollY, dy);
        }

        synchronized (page.children) {
            if (i != -1
                    && ((Item) page.children.elementAt(i)).top
                            + ((Item) page.children.elementAt(i)).getHeight() >= page.scrollY) {
                page.selectedItem = i;
                if (((Item) page.children.elementAt(i)).top < page.scrollY) {
                    this.remainingScroll = ((Item) page.children.elementAt(i)).top
                            - page.scrollY - 6;
                }
            } else if (page.scrollY > 0) {
                this.remainingScroll = -40; // back
                if (page.scrollY <=0) page.scrollY = 0;
            }
        }
    }

    // moves the selection to the next selectable item, or scrolls down
    private void focusNextItem() {
        Page page;
        if ((page = this.currentPage()) == null) {
            return;
        }

        int i, dy = this.computeViewHeight();

        if (this.hasSelectionInView()) {
            i = this.findNextSelectable();
        } else {
            i = this.findFirstSelectable(page.scrollY, dy);
        }

        synchronized (page.children) {

            if (i != -1
                    && ((Item) page.children.elementAt(i)).top < page.scrollY + dy) {
                Item item = (Item) page.children.elementAt(i);
                page.selectedItem = i;
                if (item.top + item.getHeight() > page.scrollY + dy) {
                    int viewHeight = this.computeViewHeight();
                    if (item.top + item.getHeight() > page.scrollY + viewHeight) {
                        // For example, an item 30 px tall whose bottom sticks out by 10 px still
                        // starts a 30 px scroll.
                        this.remainingScroll = item.getHeight();
                    }
                }
            }
            else {
				if(dy<page.height){
					this.remainingScroll = 40;
				}
				if(page.scrollY + dy > page.height)
					if(dy < page.height)
						page.scrollY = page.height - dy;
				
				page=this.currentPage();
                dy = this.computeViewHeight();
                i = this.findNextSelectable();
                synchronized (page.children) {
                    if (i != -1
                            && (page.selectedItem == -1 || ((Item) page.children
                                    .elementAt(i)).top
                                    + ((Item) page.children.elementAt(i))
                                            .getHeight() <= page.scrollY + dy)) {
                        page.selectedItem = i;
                    }
                }
            }
        }
    }

    /**
     * True when the selected item overlaps the view range, that is, when its bottom is below
     * scrollY and its top above scrollY + viewHeight. It also refreshes viewHeight.
     */
    private boolean hasSelectionInView() {
        Page page;
        synchronized ((page = this.currentPage()).children) {
            return page.selectedItem > -1
                    && ((Item) page.children.elementAt(page.selectedItem)).top
                            + ((Item) page.children.elementAt(page.selectedItem))
                                    .getHeight() > page.scrollY
                    && ((Item) page.children.elementAt(page.selectedItem)).top < page.scrollY
                            + this.computeViewHeight();
        }
    }

    /**
     * Scans forward from selectedItem + 1, skipping null and unselectable items, and returns -1
     * when none follows. With no selection (-1), the scan starts at 0.
     */
    private int findNextSelectable() {
        Page page;
        if ((page = this.currentPage()) != null && page.children.size() > 0) {
            boolean found = false;
            int idx = page.selectedItem + 1;
            synchronized (page.children) {
                while (idx < page.children.size() && !found) {
                    Item item;
                    if ((item = (Item) page.children.elementAt(idx)) == null
                            || !item.isSelectable()) {
                        idx++;
                    } else {
                        found = true;
                    }
                }
            }

            if (found) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Returns the first selectable item overlapping the range from scrollY to scrollY +
     * viewHeight. An item whose bottom equals scrollY counts as outside.
     */
    private int findFirstSelectable(int scrollY, int viewHeight) {
        Page page;
        if ((page = this.currentPage()) != null && page.children.size() > 0) {
            boolean found = false;
            int idx = 0;
            synchronized (page.children) {
                while (idx < page.children.size() && !found) {
                    Item item = (Item) page.children.elementAt(idx);
                    if (item.top + item.getHeight() <= scrollY
                            || item.top >= scrollY + viewHeight
                            || !item.isSelectable()) {
                        idx++;
                    } else {
                        found = true;
                    }
                }
            }

            if (found) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Scans backward from selectedItem - 1, so a selection at 0, or no selection at all, yields
     * -1.
     */
    private int findPrevSelectable() {
        Page page;
        if ((page = this.currentPage()) != null && page.children.size() > 0) {
            boolean found = false;
            int idx = page.selectedItem - 1;
            synchronized (page.children) {
                while (idx >= 0 && !found) {
                    Item item;
                    if ((item = (Item) page.children.elementAt(idx)) == null
                            || !item.isSelectable()) {
                        idx--;
                    } else {
                        found = true;
                    }
                }
            }

            if (found) {
                return idx;
            }
        }

        return -1;
    }

    // like findFirstSelectable(), but searches from the end
    private int findLastSelectable(int scrollY, int viewHeight) {
        Page page;
        if ((page = this.currentPage()) != null && page.children.size() > 0) {
            boolean found = false;
            int idx;
            synchronized (page.children) {
                idx = page.children.size() - 1;

                while (idx >= 0 && !found) {
                    Item item = (Item) page.children.elementAt(idx);
                    if (item.top + item.getHeight() <= scrollY
                            || item.top >= scrollY + viewHeight
                            || !item.isSelectable()) {
                        idx--;
                    } else {
                        found = true;
                    }
                }
            }

            if (found) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Records the account on the outgoing page, so it needs a current page.
     */
    public final void openPage(Page newPage, byte account) {
        // The account is stored on the page being left, not on newPage.
        currentPage().account = account;
        this.showPage(newPage);
    }

    public final void showPage(Page page) {
        // Checked before anything else, so a suppressed page changes no stack and no pending
        // state.
        if (suppressNextPage) {
            suppressNextPage = false;
            return;
        }
        // a new page ends the going back, which holds timed payloads
        goingBack = false;

        if (!page.laidOut) {
            page.layoutChildren();
        }
        
        Vector stack;
        // Guarantees at least one stack before takeSavedStack or currentPage index pageStacks.
        if (pageStacks.size()==0){
            pageStacks.addElement(new Vector(5));
        }
        // In the single-tab case a fresh stack is inserted at index 0, which shifts the previous
        // first stack to index 1, and stackIndex is pointed at that shifted stack. Otherwise the
        // target is the stack saved before a request, or else the active one.
        stack = newStackPending && tabCount == 1 ? new Vector(1) : null;
        if( stack!=null ){
			this.pageStacks.insertElementAt(stack, 0);
			this.newStackPending = false;
			this.stackIndex=1;
        }
        else stack = takeSavedStack();
		Page lastPage = stack == null ? currentPage()
                : stack.size() > 0 ? (Page) stack.lastElement() : null;
		
        // the last page is dropped unless it is kept alive and not replaced
        if (lastPage!=null && (!lastPage.keepAlive || page.replaceLast)) {
            stack.removeElementAt(stack.size() - 1);
        }
        
        switch (page.kind) {
            case 2:
				// Kind 2 pages select their account and are added to the default screen only while
				// that account's login is pending.
				MessengerAccount.setCurrentIndex(page.account);
				MessengerAccount current = MessengerAccount.getCurrent();
                if (current.isLoginPending()) {
                    MainCanvas.defaultScreen.addPage(page);
                }
                break;
            default: {
				// Setting stack to null forces a new stack below. On the primary screen this
				// happens at stack 0 when that stack is non-empty; on other screens, when there is
				// more than one stack, the index is below 2 and there is more than one tab.
				if(this==MainCanvas.primaryScreen){
					if(pageStacks.size()>0 && stack.size()>0 && stackIndex==0) stack=null;
				}
				else{
					if(pageStacks.size()>1 && stackIndex < 2 && tabCount > 1) stack=null;
				}
				// Scroll, stacks and pending state are updated on the default screen, whichever
				// screen this is.
				BrowserScreen target = MainCanvas.defaultScreen;
                target.remainingScroll = 0;
				DebugLog.log("11");
				if (!page.newStack && stack != null) {
					stack.addElement(page);
				} else {
					// init stack with page and add it stack set
					Vector freshStack = new Vector(5);
					freshStack.addElement(page);
					target.pageStacks.addElement(freshStack);
					target.stackIndex = target.pageStacks.size() - 1;
				}

				// Timed data is armed only when both a positive timeout and data exist; otherwise
				// any earlier pending page is cancelled.
				if (page.timeoutMs > 0 && page.data != null) {
					target.setPendingPage(page);
				} else {
					target.clearPendingPage();
				}

				target.needsRepaint = true;
				break;
			}
        }
		
        // The screen switch comes after the stacks are updated, so the new screen finds the page
        // already in place.
        MainCanvas.switchScreen(page.kind);
    }

    public final void popPage(boolean dummy) {
        this.currentPage(); // clamps stackIndex
        int topIndex = this.currentStackSize() - 1;
        if (this.currentStackSize() > 0) {
			Vector stack = (Vector) this.pageStacks.elementAt(this.stackIndex);
            Page pageToRestore = (Page) stack
                    .elementAt(topIndex);
            // The scroll offset is written as decimal text bytes under the record "B:POSITION".
            if (this.currentPage().rememberPosition) {
                MainCanvas.writeRecord("B:POSITION", new StringBuffer().append("")
                        .append(this.currentPage().scrollY).toString()
                        .getBytes());
            }
			MessengerAccount current = null;
            // pageToRestore is the current top page, the one removed further below.
            switch (pageToRestore.kind) {
                case 2:
                    // A chat page opens a new ContactListScreen for its account and clears the back flag.
                    MainCanvas
                            .setCurrentScreen(new ContactListScreen());
                    MessengerAccount.setCurrentIndex(pageToRestore.account);
					current = MessengerAccount.getCurrent();
                    current.refreshLoginState();
                    goingBack=false;
                    break;
                default:
                    if (!pageToRestore.laidOut) {
                        pageToRestore.layoutChildren();
                    }

                    this.needsRepaint = true;
            }
			// Beyond the first two stacks, removing the last page also removes its stack and moves
			// to the previous one: at index 3 with one page, the index becomes 2. Stacks 0 and 1
			// always keep their last page.
			if (this.stackIndex > 1) {
				if (stack.size() > 1) {
					stack.removeElementAt(stack.size() - 1);
				} else {
					this.pageStacks.removeElementAt(this.stackIndex);
					this.stackIndex--;
				}
			} else {
				if (stack.size() > 1) {
					stack.removeElementAt(stack.size() - 1);
				}
			}
        }

    }

    /**
     * Only selectable items can be chosen. needsRepaint is raised only when the index actually
     * changes.
     */
    public final void onItemChanged(PointHandler item) {
		// Items are matched by identity, and an unselectable match leaves the selection unchanged.
		Page page=currentPage();
        synchronized (page.children) {
            for (int i = 0; i < page.children.size(); i++) {
                if (item == page.children
                        .elementAt(i)&&((Item) page.children
                                .elementAt(i)).isSelectable()) {
                    if(page.selectedItem!=i){
						page.selectedItem = i;
						this.needsRepaint = true;
					}
                }
            }
        }
    }

    /**
     * Screen y is turned into page y by adding scrollY. The first item in list order whose
     * contains accepts the point is returned, or null when none does.
     */
    public final PointHandler getItemAt(int x, int y) {
        Page page = this.currentPage();
        y += page.scrollY;
        synchronized (page.children) {
            Enumeration items = page.children.elements();

            while (items.hasMoreElements()) {
                Item item;
                if ((item = (Item) items.nextElement()).contains(x, y)) {
                    return item;
                }
            }

            return null;
        }
    }

}
