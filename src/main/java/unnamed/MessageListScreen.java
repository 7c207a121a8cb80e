/*
 * A chat screen for one contact. It keeps that contact's messages in time order with an unread
 * counter, a selected index and a scroll anchor made of firstVisible plus offsetInItem, and caches
 * the total and scrolled pixel heights. Key and pointer handlers change the selection or offset
 * and then call updateScroll, which picks a firstVisible that keeps the selection on the page.
 * setScrollPosition and getScrollPosition convert between a pixel offset and that anchor pair.
 * Text typed in an ItemOpener composer comes back through commandAction, which sends it or queues
 * it and shows it as an outgoing message. paint draws the header and then the messages from
 * firstVisible downward.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

public final class MessageListScreen extends BaseCanvas implements CommandListener {

    /**
     * Kept in ascending compareByTime order by addMessage; any index here is also what selected
     * and firstVisible refer to.
     */
    private final Vector messages;
    private final Contact owner;
    /**
     * Index of the message at the top of the view; offsetInItem counts how many of its pixels are
     * scrolled above the top edge.
     */
    private int firstVisible;
    /**
     * -1 means no selection; getSelectedMessage returns null for any index outside the list.
     */
    private int selected = -1;
    private int offsetInItem;
    private int unreadCount = 0;
    /**
     * Texts typed while the account status is 0, flushed in typing order ahead of the next text
     * sent while connected.
     */
    private final Vector pendingSends = new Vector();
    /**
     * -1 marks a stale value that getContentHeight or getScrollPosition must recount.
     */
    private int cachedTotalHeight = -1;
    private int cachedScrollPosition = -1;

    public MessageListScreen(Contact contact) {
        super();
        owner = contact;
        messages = new Vector();
    }

public final void addMessage(ChatMessage message) {
    // keep the list ordered: find the last message that does not sort after the new one
    int sortedIndex;
    // Scan backwards from the newest message; equal times stop the scan, so a new message goes
    // after existing ones with the same time. Example: times 1,3,5 and a new 4 stop at index 1 and
    // insert at 2.
    if(messages.size() > 0) {
        sortedIndex = messages.size() - 1;
        while(sortedIndex >= 0) {
            ChatMessage existing;
            existing = (ChatMessage)messages.elementAt(sortedIndex);
            if (existing.compareByTime(message) <= 0)
                break;
            sortedIndex--;
        }
    } else {
        sortedIndex = -1;
    }
    sortedIndex++;
    messages.insertElementAt(message, sortedIndex);
    // Total height changed, so getContentHeight must recount.
    cachedTotalHeight = -1;
    if ((!message.outgoing) && (!message.read))
        unreadCount++;
    // Inserted above the view: jump the view and the selection to it. Otherwise, inserting before
    // or right after the selection adds one to selected. Before it, that keeps the same message
    // selected; right after it, the selection follows the new one. Example: an empty list with
    // selected -1 gives 0 - (-1) = 1, so the first message becomes selected.
    if (firstVisible > sortedIndex){
        firstVisible = sortedIndex;
        offsetInItem = 0;
        selected = sortedIndex;
        updateScroll();
    } else if ((sortedIndex - selected) <= 1){
        selected += 1;
        updateScroll();
    }
}


    public final int getUnreadCount() {
        return unreadCount;
    }

    /**
     * With markRead true, marks an unread incoming message and decrements unreadCount, so the
     * counter follows the read flags. Pass false when only measuring.
     */
    private ChatMessage takeMessageAt(int index, boolean markRead) {
        ChatMessage msg = (ChatMessage)messages.elementAt(index);
        if (!msg.outgoing && !msg.read && markRead) {
            msg.markRead();
            unreadCount--;
        }
        return msg;
    }

    public final void clearMessages() {
        unreadCount = 0;
        messages.removeAllElements();
        cachedTotalHeight = -1;
        cachedScrollPosition = -1;
    }

/**
 * The displayable is cast to ItemOpener, so only composers made by createComposer may report here.
 * After any command, including ones not matched below, the main canvas is shown again and a
 * repaint is requested.
 */
public final void commandAction(Command command, Displayable displayable) {
    String text;
    ItemOpener opener = (ItemOpener)displayable;
    if(command == opener.okCommand)
    {
        // Blank or whitespace-only text is dropped; '~' is replaced before the text is sent or
        // queued.
        if((text = opener.getString()) != null && text.length() > 0 && text.trim().length() > 0)
        {
            text = text.replace('~', '-');
            if(owner.controller.getStatus() == 0)
            {
                // offline: queue the message until the account reconnects
                StringBuffer sb = new StringBuffer();
                MainCanvas.addDialog("Ошибка", sb.append("Соединение с ")
                .append(owner.controller.getName()).append(" потеряно. ")
                .append("Сообщение будет отправлено при повторном подключении.")
                .toString(), (byte) 1);
                pendingSends.addElement(text);
            } else
            {
                // Queued texts go out first, so the contact receives them in typing order.
                for(int i = 0; i < pendingSends.size(); i++)
                {
                    owner.sendMessage((String)pendingSends.elementAt(i));
                }

                pendingSends.removeAllElements();
                owner.sendMessage(text);
            }
            // The message is added to the local history in both branches, with smileys replaced
            // and the current time, even when it was only queued.
            String messageText = Smiles.replaceSmiles(text);
            long currentTime = System.currentTimeMillis();
            ChatMessage chatMessage = new ChatMessage(messageText, true, false, true, currentTime);
            addMessage(chatMessage);
        }
    }
    else if(command == opener.smileysCommand)
    {
        SmileSelector selector = new SmileSelector(opener, this);
        MainCanvas.setCurrentScreen(selector);
    }
    Yapp.display.setCurrent(MainCanvas.instance);
    needsRepaint = true;
}

/**
 * Builds the menu from createDefaultMenu's current state before opening it.
 */
public final void onLeftSoftKey() {
    initMenu();
    // menuOpen switches computeViewHeight to full screen height minus the tab bar while the menu is
    // open.
    menuOpen = true;
    MainCanvas.playSound(4);
}

public final void onRightSoftKey() {
    MainCanvas.setCurrentScreen(parent);
}


/**
 * Moves the account's contact selection forward and opens the chat of whichever contact is then
 * selected.
 */
public final void onKey2() {
    MessengerAccount account = owner.controller;
    ContactList list = account.getContactList();
    account.moveSelection(true);

    ItemMenu selectedItem = list.getSelectedItem();
    MessageListScreen chat = selectedItem.getChat();
    MessengerAccount.openChat(chat);
}

    /**
     * Opens the next contact's chat only when the contact list reports that the selection moved.
     */
    public final void onKey3() {
        MessengerAccount account = owner.controller;
        ContactList list = account.getContactList();
        if(list.moveSelection(true))
        {
            ItemMenu selectedItem = list.getSelectedItem();
            MessageListScreen chat = selectedItem.getChat();
            MessengerAccount.openChat(chat);


        }
    }

    public final void onKey4() {
    moveSelectionBack();
}

    /**
     * Opens a composer prefilled with a quote of the selected message; nothing happens without a
     * selection or while offline.
     */
    public final void onKey5() {
    ChatMessage message = getSelectedMessage();
    if(message == null)
        return;
    String quote = message.buildQuote();
    Displayable composer = createComposer(quote);

    if(composer != null)
    {
        composer.setCommandListener(this);
    }
}

    public final void onKey6() {
    moveSelectionForward();
}

    /**
     * Same as onKey2 but moves the account selection backwards.
     */
    public final void onKey8() {
        MessengerAccount account = owner.controller;
        ContactList list = account.getContactList();
        account.moveSelection(false);

        ItemMenu selectedItem = list.getSelectedItem();
        MessageListScreen chat = selectedItem.getChat();
        MessengerAccount.openChat(chat);
}

    /**
     * Same as onKey3 but moves the contact list selection backwards.
     */
    public final void onKey9() {
        MessengerAccount account = owner.controller;
        ContactList list = account.getContactList();
        if(list.moveSelection(false))
        {
        ItemMenu selectedItem = list.getSelectedItem();
        MessageListScreen chat = selectedItem.getChat();
        MessengerAccount.openChat(chat);


    }
}

    /**
     * Opens an empty composer; createComposer returns null and shows an error dialog while
     * offline.
     */
    public final void onFire() {
        Displayable composer = createComposer(null);
        if(composer != null)
        {
            composer.setCommandListener(this);
        }
    }

    public final void onLeft() {
    moveSelectionBack();
}

    public final void onRight() {
    moveSelectionForward();
}

    public final void onUp() {
        if(messages.size() == 0)
            return;
        // Step size leaves two text lines of overlap. Example: page 200 and font 14 give a step
        // of 172.
        short step = (short) (getPageHeight() - (MainCanvas.getFontHeight() << 1));
        // first scroll within a long message before moving to the previous one
        if(offsetInItem > 0)
        {
            // Less than one step left above: snap to the top of the message instead of going
            // negative.
            if(offsetInItem < step)
            {
                offsetInItem = 0;
                return;
            }
            offsetInItem -= step;
            return;
        }
        // From the first message, or with no selection, the selection wraps to the last message.
        if(selected <= 0)
            selected = messages.size();
        selected--;
        // A message taller than one step is entered at its bottom. Example: height 300 and step
        // 172 give offset 128.
        if(getSelectedMessage().getHeight() > step)
            offsetInItem = getSelectedMessage().getHeight() - step;
        updateScroll();


    }

    public final void onDown() {
        if(messages.size() == 0)
            return;
        short step = (short) (getPageHeight() - (MainCanvas.getFontHeight() << 1));
            // More than one step of the selected message lies below the offset, so scroll inside
            // it. Example: height 500 and step 172 move the offset 0 → 172 → 328, the second
            // clamped from 344. When the selection sits below the top message it advances instead,
            // and passing the end wraps it to 0 without changing the offset.
            if(offsetInItem + step < ((ChatMessage) messages.elementAt(selected)).getHeight())
        {
            if(firstVisible < selected)
                selected++;
            if(selected >= messages.size())
            {
                selected = 0;
            } else
            {
                offsetInItem += step;
                if(offsetInItem > getSelectedMessage().getHeight() - step)
                    offsetInItem = getSelectedMessage().getHeight() - step;
            }
        } else
        {
            // The message is fully shown: move to the next one, wrapping to 0. With no selection,
            // the last message is picked.
            offsetInItem = 0;
            if(selected < 0)
            {
                selected = messages.size() - 1;
            } else
            {
                selected++;
                if(selected >= messages.size())
                    selected = 0;
            }
            // A new selection taller than a page becomes the top message so its start is visible.
            if(selected > firstVisible && getSelectedMessage().getHeight() > getPageHeight())
                firstVisible = selected;
        }
        updateScroll();
    }

    private void moveSelectionBack()
    {
        // Page back: a selection below the top message jumps to the top message. Otherwise the
        // selection steps back while the summed heights fit one page. Example: page 200 and
        // heights of 80 move selected 5 to 2, stopping when the total goes past 200.
        if(messages.size() != 0)
        {
            if(selected <= firstVisible)
            {
                if(selected != 0)
                {
                    int avHeight = getPageHeight();
                    do
                    {
                        selected--;
                        ChatMessage msg = getSelectedMessage();
                        if(msg != null)
                            avHeight -= msg.getHeight();
                    } while (avHeight >= 0 && selected > 0);
                    updateScroll();
                }
            } else
            {
                selected = firstVisible;
            }
        }
    }

    private void moveSelectionForward() {
        if (messages.size() == 0) return;
        int pageHeight = this.getPageHeight();
        // Walk from the top message, subtracting heights until the page overflows, so index ends
        // at the first message that does not fit or at the last index. takeMessageAt is called
        // with false so measuring does not mark messages read. Example: page 200, heights of 80
        // and firstVisible 0 give index 2.
        ChatMessage firstMessage = firstVisible >= 0 && firstVisible < messages.size() ? (ChatMessage) messages.elementAt(firstVisible) : null;
        int heightLeft = pageHeight - firstMessage.getHeight();

        // find the last message that still fits on the page
        int index;
        for (index = firstVisible; heightLeft >= 0 && index < messages.size() - 1; heightLeft -= takeMessageAt(index, false).getHeight()) {
            ++index;
        }

        // A selection above the last fitting message jumps to index - 1. Otherwise it advances by
        // one page worth of heights and may reach size, which updateScroll clamps to the last
        // index.
        if (selected < index - 1) {
            selected = index - 1;
        } else if (selected < messages.size()) {
            int remainingHeight = this.getPageHeight();
            do {
                ChatMessage msg = this.getSelectedMessage();
                if (msg != null) {
                    remainingHeight -= msg.getHeight();
                }
                ++selected;
            } while (remainingHeight >= 0 && selected < messages.size());

            updateScroll();
        }
    }


    private void updateScroll()
    {
        // Past the end: clamp to the last message and make it the top.
        if(selected >= messages.size())
        {
            selected = messages.size() - 1;
            firstVisible = selected;
        } else
        if(selected > firstVisible)
        {
            // Selection below the top: walk back from it, subtracting heights, until the page
            // overflows or the walk reaches the current top. On overflow the message after the one
            // that overflowed becomes the top, or the selection itself if it alone overflows.
            // Example: page 200, heights of 80, top 0 and selected 4 stop at index 2, so the top
            // becomes 3.
            int index = selected;
            index++;
            int availableHeight = getPageHeight();
            do
            {
                ChatMessage msg = (ChatMessage)messages.elementAt(--index);
                if(msg != null)
                    availableHeight -= msg.getHeight();
            } while(availableHeight >= 0 && index >= 0 && index != firstVisible);
            if(availableHeight < 0)
                if(index >= selected)
                {
                    firstVisible = selected;
                } else
                {
                    firstVisible = index;
                    firstVisible++;
                }
        } else
        {
            // Selection at or above the top message, or none selected: it becomes the top.
            firstVisible = selected;
        }
        // Any anchor change makes the cached pixel position stale.
        cachedScrollPosition = -1;
    }

    public final String getTitle() {
        return owner.controller.getName();
    }

    public final void paint(Graphics g) {
        MessengerAccount account = owner.controller;
        // A negative anchor from an empty or reset list is normalised to the top before drawing.
        if(firstVisible < 0)
        {
            firstVisible = 0;
            offsetInItem = 0;
            cachedScrollPosition = 0;
        }
        g.setColor(Colors.getColor(50));
        int bottomHeight = getHeaderHeight();
        g.fillRect(0, bottomHeight, MainCanvas.screenWidth, MainCanvas.getActiveScreen().computeViewHeight());
        g.drawImage(owner.getIcon(), 2, getHeaderHeight(), 0);
        int titleWidth = MainCanvas.measureText(owner.getTitle(), MainCanvas.getCurrentFont());
        int titleYOffset = getHeaderHeight() + account.getIconHeight() / 2;
        titleYOffset -= MainCanvas.heightOf(MainCanvas.selectFont(true)) / 2;
        MainCanvas.drawTextColored(g, account.getIconWidth() + 4, titleYOffset, owner.getTitle(), Colors.getColor(16));
        int statusYOffset = getHeaderHeight() + account.getIconHeight() / 2;
        statusYOffset -= MainCanvas.getFontHeight() / 2;
        StringBuffer sb = new StringBuffer(26);
        // Status label: the contact's status name from Contact.STATUS_NAMES in parentheses, placed
        // after the measured title width.
        String statusLabel = sb.append(" (").append(Contact.STATUS_NAMES[owner.getStatus()]).append(")").toString();
        int statusX = account.getIconWidth() + 4 + titleWidth + 2;
        int statusTextColor = Colors.getColor(16);
        MainCanvas.drawTextColored(g, statusX, statusYOffset, statusLabel, statusTextColor);
        int availableHeight = MainCanvas.defaultScreen.getAvailableHeight();
        // Messages start below the header and icon row, shifted up by offsetInItem; the clip hides
        // the part of the top message above that row.
        int y = getHeaderHeight() + account.getIconHeight() - offsetInItem;
        g.setClip(0, getHeaderHeight() + account.getIconHeight(), MainCanvas.screenWidth, MainCanvas.getActiveScreen().computeViewHeight());
        boolean firstVisibleStarted = false;
        // takeMessageAt(i, true) runs for every message, not only visible ones, so each paint
        // marks all unread incoming messages read and lowers unreadCount. Drawing starts at
        // firstVisible and stops once y passes the available height; each msg.paint returns the
        // next y.
        int i = 0;
        while(i < messages.size())
        {
            if(i == firstVisible)
                firstVisibleStarted = true;
            ChatMessage msg = takeMessageAt(i, true);
            if(firstVisibleStarted)
                if(y > availableHeight)
                    firstVisibleStarted = false;
                else
                {
                    y = msg.paint(g, (short)y, msg == getSelectedMessage());
                    if(!msg.read)
                        msg.markRead();
                }
            i++;
        }
        // The clip is reset so the scrollbar and content drawn next are not cut to the message
        // area.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        paintScrollbar(g);
        paintContent(g);
    }


    private ChatMessage getSelectedMessage() {
    if(selected >= 0 && selected < messages.size())
        return (ChatMessage)messages.elementAt(selected);
    else
        return null;
}

    /**
     * Returns null after showing an error dialog when the account status is 0. Otherwise it wraps
     * a text field limited to 1024 characters, prefilled with quotedText, in an ItemOpener whose
     * commands reach commandAction.
     */
    private Displayable createComposer(String quotedText) {
        if(owner.controller.getStatus() == 0)
        {
            StringBuffer sb = new StringBuffer();
            MainCanvas.addDialog("Ошибка", sb.append(owner.controller.getName())
            .append(": пользователь не подключен к сети. ")
            .append("Установите статус пользователя, отличный от Offline, чтобы ")
            .append("попытаться подключиться.").toString(), (byte) 1);
            return null;
        } else
        {
            TextField field = new TextField((byte) 0, quotedText, "", 0, (short)1024, 0);
            ItemOpener opener = new ItemOpener(field);
            opener.setCommandListener(this);
            return opener;
        }
    }

    /**
     * Menu entries depend on state: quote needs a selection, attach and detach switch on
     * isAttached, clear needs messages, and add-to-list depends on the owner's status.
     */
    public final MenuNode createDefaultMenu() {
    MenuNode menu = new MenuNode("Pazhosch menu");
    menu.addChild(ItemMenu.writeAction);
    if(getSelectedMessage() != null)
        menu.addChild(ItemMenu.quoteAction);
    if(owner.controller.isAttached(owner))
        menu.addChild(ItemMenu.detachAction);
    else
        menu.addChild(ItemMenu.attachAction);
    menu.addChild(ItemMenu.infoAction);
    menu.addChild(ItemMenu.myStatusAction);
    if(messages.size() > 0)
        menu.addChild(ItemMenu.clearMessagesAction);
    if(owner.status == 13)
        menu.addChild(Contact.addToListAction);
    return menu;
}

/**
 * Relative scroll in pixels; setScrollPosition does the clamping.
 */
protected final void scrollBy(int shift) {
    int scrollPosition;
    int newY;
    // getScrollPosition returns the current scroll offset in pixels, so newY is the target
    // offset.
    scrollPosition = getScrollPosition();
    newY = scrollPosition + shift;
    System.out.println(new StringBuffer().append("scrollShift=").append(scrollPosition).append(", newY=").append(newY).toString());
    setScrollPosition(newY);
}

protected final synchronized void setScrollPosition(int newScrollPosition) {
    int yPosition = newScrollPosition;
    int totalHeight;

    // A negative position, or content shorter than one page, pins the view to the top.
    if(newScrollPosition < 0)
    {
        firstVisible = 0;
        offsetInItem = 0;
        cachedScrollPosition = 0;
        return;
    }
    totalHeight = getContentHeight();
    int pageHeight = getPageHeight();
    if(totalHeight < pageHeight) {
        firstVisible = 0;
        offsetInItem = 0;
        cachedScrollPosition = 0;
        return;
        }
    // newScrollPosition is reused as the largest allowed offset, total minus page. Example:
    // heights 100,150,120 and page 200 give a limit of 170.
    newScrollPosition = totalHeight - pageHeight;
    if(yPosition > newScrollPosition)
        yPosition = newScrollPosition;
    int index = 0;
    System.out.println(new StringBuffer().append("New position: ").append(yPosition).toString());
    // find the message containing the position and the offset inside it
    while (index < this.messages.size()) {
        ChatMessage chatMessage = (ChatMessage) this.messages.elementAt(index);
        int height = chatMessage.getHeight();
        if (yPosition < height) {
            this.firstVisible = index;
            this.offsetInItem = yPosition;
            this.cachedScrollPosition = -1;
            return;
        } yPosition -= height; index++;
    }
}

protected final void scrollPage(boolean pageUp) {
    // Pages keep one text line of overlap, for example page 200 and font 14 scroll by 186.
    int shift = getPageHeight() - MainCanvas.getFontHeight();
    scrollBy(pageUp ? -shift : shift);
}

/**
 * Sum of all message heights; empty list gives 0. Recounted only after addMessage or clearMessages
 * resets the cache.
 */
public final int getContentHeight() {
    if (cachedTotalHeight == -1) {
        int totalHeight = 0;
        Enumeration msgs = this.messages.elements();
        while (msgs.hasMoreElements()) {
            ChatMessage chatMessage = (ChatMessage) msgs.nextElement();
            totalHeight += chatMessage.getHeight();
        }
        this.cachedTotalHeight = totalHeight;
    }
    return this.cachedTotalHeight;
}

public final int getScrollPosition() {
    // Position = heights above firstVisible plus offsetInItem, for example heights 100 and offset
    // 30 with firstVisible 1 give 130. An anchor outside the list gives 0 without caching.
    if (cachedScrollPosition == -1) {
        int y = 0;
        for (int i = 0; i < this.messages.size(); ++i) {
            ChatMessage chatMessage = (ChatMessage) this.messages.elementAt(i);
            if (i == this.firstVisible) {
                this.cachedScrollPosition = y + this.offsetInItem;
                return this.cachedScrollPosition;
            }
            y += chatMessage.getHeight();
        }
        return 0;
    }
    return this.cachedScrollPosition;
}

/**
 * Matched by identity; an item not in the list leaves the selection unchanged.
 */
public final void onItemChanged(PointHandler item) {

    int i = 0;
    while(i < messages.size())
    {
        if(messages.elementAt(i) == item) {
            selected = i;
            return;
        }
        i++;
    }

}

/**
 * Maps a y coordinate to a message by stacking heights from firstVisible, with the first one
 * starting at the icon height and shortened by offsetInItem; x is not used. Returns null below the
 * last message.
 */
public final PointHandler getItemAt(int x, int y) {
    int i = 0;
    int itemBottom = -1;
    int itemTop;
    Object element;

    while(i < messages.size())
    {
        if(i >= firstVisible)
        {
            element = messages.elementAt(i);
            if(i == firstVisible)
            {
                itemTop = owner.controller.getIconHeight ();
                itemBottom = itemTop + ((ChatMessage) element).getHeight ();
                itemBottom -= offsetInItem;
            } else
            {
                itemTop = itemBottom;
                itemBottom += ((ChatMessage) element).getHeight ();
            }
            if(y >= itemTop && y < itemBottom)
            {
                return ( (PointHandler) element);
            }
        }
        i++;
    }

    return null;
}

/**
 * Height left for messages after the contact's icon row.
 */
private int getPageHeight() {
    return computeViewHeight() - owner.controller.getIconHeight();
}

/**
 * Also stores the result in viewHeight. An open menu takes the full screen minus the tab bar.
 */
public final int computeViewHeight() {
    if(menuOpen)
    {
        viewHeight = MainCanvas.screenHeight - getTabBarHeight();
    } else {
        viewHeight = getAvailableHeight() - getHeaderHeight();
    }
    return viewHeight;
}

/**
 * Acts only on a tap: no drag recorded and release on the same item as the press. A message is
 * selected and quoted; empty space opens a blank composer.
 */
public final void onItemClick(int x, int y) {
    PointHandler itemAt = getItemAt(x, y);
    if(lastDragY == -1 && pressedItem == itemAt)
    {
        if(itemAt != null)
        {
            onItemChanged(itemAt);
            onKey5();
        }
        else
            onFire();
    }
}

    public final int getScreenType() {
        return 8;
    }
}
