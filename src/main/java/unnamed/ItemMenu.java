package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

/**
 * Base for contact-list entries that offer an action menu and open the dialogs for those actions.
 * Codes in getMenu menus are dispatched by handleAction.
 */
public abstract class ItemMenu implements CommandListener, PointHandler {

    /**
     * Assigned in the static block at the end of the class. Commands are compared by identity in
     * commandAction, so each dialog must use these exact instances.
     */
    private static Command clearGroupCmd;
    /**
     * Действие "Принять".
     */
    static final Command acceptCmd = new Command("Принять", Command.OK, 0);
    /**
     * Действие "Отмена".
     */
    static final Command cancelCmd = new Command("Отмена", Command.CANCEL, 0);
    private static Command addGroupCmd;
    private static Command addUserCmd;
    private static Command changeStatusCmd;
    /**
     * Действие "Переименовать".
     */
    static final Command renameCmd = new Command("Переименовать", Command.OK, 0),
        /**
         * Действие "Переместить".
         */
        moveCmd = new Command("Переместить", Command.OK, 0),
        /**
         * Действие "Отправить запрос".
         */
        sendRequestCmd = new Command("Отправить запрос", Command.OK, 0),
        /**
         * Действие "Удалить".
         */
        deleteCmd = new Command("Удалить", Command.OK, 0);
    /**
     * Действие "Переименовать".
     */
    static final MenuNode renameAction = new MenuNode((byte)102, "Переименовать");
    /**
     * Действие "Информация".
     */
    static final MenuNode infoAction = new MenuNode((byte)103, "Информация");
    /**
     * Действие "История сообщений".
     */
    static final MenuNode messageHistoryAction = new MenuNode((byte)118, "История сообщений");
    /**
     * Действие "Удалить".
     */
    static final MenuNode deleteAction = new MenuNode((byte)104, "Удалить");
    /**
     * Действие "Переместить в группу".
     */
    static final MenuNode moveToGroupAction = new MenuNode((byte)105, "Переместить в группу");
    /**
     * Действие "Добавить в список".
     */
    static final MenuNode addToListAction = new MenuNode((byte)107, "Добавить в список");
    /**
     * Действие "Пользователя".
     */
    static final MenuNode userAction = new MenuNode((byte)108, "Пользователя");
    /**
     * Действие "Группу".
     */
    static final MenuNode groupAction = new MenuNode((byte)109, "Группу");
    /**
     * Действие "Очистить".
     */
    static final MenuNode clearAction = new MenuNode((byte)106, "Очистить");
    /**
     * Действие "Прикрепить".
     */
    static final MenuNode attachAction = new MenuNode((byte)119, "Прикрепить");
    /**
     * Действие "Открепить".
     */
    static final MenuNode detachAction = new MenuNode((byte)120, "Открепить");
    /**
     * Действие "Очистить сообщения".
     */
    static final MenuNode clearMessagesAction = new MenuNode((byte)121,
                                                           "Очистить сообщения");
    /**
     * Действие "Цитировать".
     */
    static final MenuNode quoteAction = new MenuNode((byte)122, "Цитировать");
    /**
     * Действие "Написать".
     */
    static final MenuNode writeAction = new MenuNode((byte)101, "Написать");
    /**
     * Действие "Мой статус".
     */
    static final MenuNode myStatusAction = new MenuNode((byte)124, "Мой статус");
    /**
     * Same label as writeAction but code 123, so handleAction sends it to a different branch.
     */
    static final MenuNode openChatAction = new MenuNode((byte)123, "Написать");
    /**
     * Sort position of the entry, returned by getPosition.
     */
    int position;
    /**
     * Ссылка на контроллер мессенджера.
     */
    final MessengerAccount controller;

    /**
     * Ordering between entries. compareTo only forwards here, so subclasses define the order.
     */
    public abstract int compareWith(ItemMenu object);

    public int compareTo(ItemMenu other) {
        return this.compareWith(other);
    }

    /**
     * Возвращает меню действий, которые можно выполнить над объектом.
     * Действия выполнятются методом handleAction.
     * @return меню действий
     * @see #handleAction
     */
    public abstract MenuNode getMenu();

    /**
     * Returns whether this entry accepts the other entry.
     */
    public abstract boolean accepts(ItemMenu other);

    /**
     * Конструктор.
     * @param controller ссылка на контроллер мессенджера
     */
    ItemMenu(MessengerAccount controller) {
        // Every helper reaches the contact list and network through this reference, so it must not
        // be null.
        this.controller = controller;
    }

    /**
     * Возвращает список контактов.
     * @return объект списка контактов
     */
    final ContactList getStore() {
        // Reads the list from the controller on each call, so it always reflects the controller's
        // current list.
        return this.controller.getContactList();
    }

    /**
     * Возвращает текущую позицию.
     * @return текущая позиция
     */
    public final int getPosition() {
        return this.position;
    }

    /**
     * Возвращает объект выбора, связанный с данным объектом.
     * @return Объект выбора
     */
    public abstract MessageListScreen getChat();

    /**
     * Выполняет действие "Написать".
     * @see #handleAction
     */
    protected abstract void write();

    public abstract boolean isEnabled();

    /**
     * Возвращает диалоговое окно переименования объекта.
     * @return диалоговое окно переименования
     */
    protected abstract Displayable createRenameForm();

    /**
     * Возвращает диалоговое окно перемещения объекта в группу.
     * @return диалоговое окно перемещения
     */
    protected abstract Displayable createMoveForm();

    /**
     * Возвращает диалоговое окно удаления объекта.
     * @return диалоговое окно удаления
     */
    protected abstract Displayable createDeleteForm();

    /**
     * Возвращает текущий ID текущего объекта.
     * @return ID объекта
     */
    protected abstract int getGroupId();

    /**
     * Возвращает диалоговое окно информации об объекте.
     * @return диалоговое окно информации
     */
    protected abstract Displayable createInfoForm();

    /**
     * Возвращает диалоговое окно истории сообщений объекта.
     * @return диалоговое окно истории сообщений
     */
    protected abstract Displayable createHistoryForm();

    /**
     * Метод, вызываемый при активации действия, выбранного из меню.
     * @param action код действия, выбранного из меню
     */
    public final void handleAction(int action) {
        // Dispatches a menu code. Most codes build a dialog, and the shared tail attaches this
        // object as its listener and shows it. Codes 101 and 119–123 act at once without a dialog;
        // 101 returns early. Unknown codes do nothing.
        TextBox textBox;
        Displayable displayable = null;
        switch (action) {

        case 101:
            this.write();
            return;

        case 102:
            displayable = this.createRenameForm();
            break;

        case 103:
            displayable = this.createInfoForm();
            break;

        case 104:
            displayable = this.createDeleteForm();
            break;

        case 105:
            displayable = this.createMoveForm();
            break;

        case 106:
            // Code 106 asks before clearing the group with the current id. If there is no such
            // group, nothing is shown.
            ContactGroup group = this.controller.getContactList().findGroup(this.getGroupId());
            if (group == null) {
                displayable = null;
                break;
            }
            displayable = new Alert(new StringBuffer().append("Удалить всех пользователей из группы ").append(group.groupName).append("?").toString());
            displayable.addCommand(cancelCmd);
            // clearGroupCmd is the confirmation that commandAction maps to delete(-1, 0).
            displayable.addCommand(clearGroupCmd);
            break;

        case 118:
            displayable = this.createHistoryForm();
            break;

        case 119:
            this.controller.attachContact(this);
            break;

        case 120:
            this.controller.detachContact(this);
            break;

        case 121:
            // getChat is used here without a null check, unlike the quote branch below.
            this.getChat().clearMessages();
            break;

        case 122:
            MessageListScreen selection = this.getChat();
            if (selection != null) {
                selection.onKey5();
            }
            break;

        case 123:
            // Passes the selection to a static MessengerAccount method. No dialog follows.
            MessengerAccount.openChat(this.getChat());
            break;

        case 107:
            displayable = this.createAddToListForm();
            break;

        case 124:
            // The current status index preselects the matching entry, so that index must be within
            // VISIBLE_STATUS_NAMES.
            List list = new List("Укажите новый статус", List.IMPLICIT, Contact.VISIBLE_STATUS_NAMES, null);
            list.setSelectedIndex(this.controller.getStatus(), true);
            list.addCommand(cancelCmd);
            list.addCommand(changeStatusCmd);
            displayable = list;
            break;

        case 108:
            // Only digits are accepted, up to 50 characters. The user is added to the group with the
            // current id.
            textBox = new TextBox("Идентификатор пользователя ", "", 50, javax.microedition.lcdui.TextField.NUMERIC);
            displayable = textBox;
            textBox.addCommand(cancelCmd);
            textBox.addCommand(addUserCmd);
            break;

        case 109:
            // Any text, up to 25 characters.
            textBox = new TextBox("Название новой группы ", "", 25, javax.microedition.lcdui.TextField.ANY);
            displayable = textBox;
            textBox.addCommand(cancelCmd);
            textBox.addCommand(addGroupCmd);
            break;

        default:
            break;
        }
        // Only the branches that built a dialog reach this point. Each dialog reports back to
        // commandAction on this object.
        if (displayable != null) {
            displayable.setCommandListener(this);
            Yapp.display.setCurrent(displayable);
        }
    }

    /**
     * Возвращает диалоговое окно добавления в список.
     * @return диалоговое окно добавления в список
     */
    protected abstract Displayable createAddToListForm();

    /**
     * Обрабатывает действие из вызванного диалогового окна.
     * @param command выбранная команда
     * @param displayable текущее диалоговое окно
     */
    public void commandAction(Command command, Displayable displayable) {
        // Handles the dialogs opened by handleAction. The command instance selects the branch and
        // determines how the displayable is cast. Every exception is swallowed, so a failed action
        // returns to the main screen silently.
        try {
            if (command == renameCmd) {
                String text = ((TextBox)displayable).getString();
                // setTitle receives the name before renameItem, in that order.
                this.setTitle(text);
                this.renameItem(text);
            } else if (command == sendRequestCmd) {
                ContactGroup group = this.pickedGroup((List)displayable);
                this.addToList(group.groupId);
            } else if (command == addUserCmd) {
                String text = ((TextBox)displayable).getString();
                this.controller.getContactList().requestAddContact(text, this.getGroupId());
            } else if (command == addGroupCmd) {
                String text = ((TextBox)displayable).getString();
                ContactList list = this.controller.getContactList();
                // Creating a group sends message type 110 with the name as its only string.
                // Nothing is added locally here.
                Message message = list.account.newPacket(PacketReader.ADD_GROUP);
                message.writeUTF(text);
                ConnectionState.enqueue(message);
            } else if (command == clearGroupCmd) {
                // The same -1 id is used for clearing (flag 0) and deleting (flag 1). The flag is
                // the only difference.
                this.delete(-1, (byte)0);
            } else if (command == deleteCmd) {
                this.delete(-1, (byte)1);
            } else if (command == moveCmd) {
                ContactGroup group = this.pickedGroup((List)displayable);
                this.moveItem(group.groupId);
            } else if (command == changeStatusCmd) {
                // The status index is narrowed to a byte, so it must be below 128.
                byte status = (byte)((List)displayable).getSelectedIndex();
                this.controller.sendStatusChange(status);
            }
        } catch (Exception ignored) {
        }

        // Runs after every command, Cancel included, and after swallowed errors. It returns to the
        // main canvas and asks the default screen to redraw.
        if (MainCanvas.instance != null) {
            Yapp.display.setCurrent(MainCanvas.instance);
            MainCanvas.defaultScreen.needsRepaint = true;
        }

    }

    /**
     * The group whose name is picked in a list of group names, which leaves some groups out.
     */
    private ContactGroup pickedGroup(List list) {
        SortedItemVector groups = this.controller.getContactList().getGroups();
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup group = (ContactGroup)groups.elementAt(i);
            if (group.groupName.equals(list.getString(list.getSelectedIndex()))) {
                return group;
            }
        }
        return null;
    }

    /**
     * Возвращает строку заголовка.
     * @return строка заголовка
     */
    protected abstract String getTitle();

    /**
     * Переименовывает текущий объект.
     * @param name новое имя объекта
     */
    protected abstract void renameItem(String name);

    /**
     * Вызывается при выборе группы командой "Отправить запрос".
     * @param groupId идентификатор выбранной группы
     */
    protected abstract void addToList(int groupId);

    /**
     * Вызывается при подтверждении очистки группы (flag = 0) или удаления (flag = 1).
     * @param fromId идентификатор объекта
     * @param flag вид удаления
     */
    protected abstract void delete(int fromId, byte flag);

    /**
     * Вызывается с введённым именем перед renameItem.
     * @param name введённое имя
     */
    protected abstract void setTitle(String name);

    /**
     * Перемещает текущий объект в группу с идентификатором groupId.
     * @param groupId идентификатор группы объекта
     */
    protected abstract void moveItem(int groupId);

    /**
     * Возвращает true, если объект готов.
     * @return true, если объект готов, иначе false
     */
    public abstract boolean isGroup();

    /**
     * Обновляет состояние объекта.
     * @see #handlePoint
     */
    public abstract void refresh();

    /**
     * Pointer coordinates are ignored. Any tap on the entry only refreshes it.
     */
    public final void handlePoint(int x, int y) {
        this.refresh();
    }

    static {
        // Both add commands share the label "Добавить" but are separate instances, so
        // commandAction can tell them apart.
        clearGroupCmd = new Command("Удалить", Command.OK, 0);
        addGroupCmd = new Command("Добавить", Command.OK, 0);
        addUserCmd = new Command("Добавить", Command.OK, 0);
        changeStatusCmd = new Command("Изменить статус",  Command.OK,0);
    }
}
