package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;

import ru.calravo.mobile.MainCanvas;

/** This class implements a Pim Screen */
public final class PimScreen extends BaseCanvas {
  private Hashtable records = null;
  private Vector itemList = null;
  private Hashtable itemEditors = null;
  private int backgroundColor = Colors.getColor(50);
  private int scrollOffset = 0;
  private int selectedIndex = 2;
  private int contentHeight = 0;

  private ContactRecord currentRecord;
  private PimSearcher searcher;

  // Menu commands
  private static MenuNode editCommand = new MenuNode("Изменить", Message.request((short) 501));
  private static MenuNode deleteCommand = new MenuNode("Удалить", Message.request((short) 503));
  private static MenuNode createCommand = new MenuNode("Создать", Message.request((short) 502));
  private static MenuNode syncCommand = new MenuNode("Синхронизировать", Message.request((short) 506));
  private static MenuNode toServerCommand = new MenuNode("На сервер", Message.request((short) 504));
  private static MenuNode fromServerCommand = new MenuNode("С сервера", Message.request((short) 505));
  private static MenuNode exitCommand = new MenuNode("Выход", Message.request((short) 53));

  /** Constructor */
  public PimScreen() {
    // Start creating the list of contacts...
    records = new Hashtable();
    itemList = new Vector();

    // The contact list, its menu and the search are only set up when this flag is true; otherwise
    // the screen holds a single explanatory text item and no menu.
    if(AppConfig.pimSupported) {
      initMenu();

      searcher = new PimSearcher(this);
      searcher.startSearch(1023);
    }
    else {
      TextItem ti = new TextItem("Ваш телефон не поддерживает PIM API (JSR-75)");
      ti.left = 2;
      ti.top = contentHeight;
      ti.layout(ti.left, ti.top, 0, MainCanvas.screenWidth);

      // Add height of text plus spacing
      contentHeight += ti.getHeight() + 6;

      // Add to current items vector
      itemList.addElement(ti);
    }
  }

  public final void putRecord(String key, ContactRecord record) {
    // A null key means the record is a single fetched contact to edit, not a list entry, so an
    // edit form is opened instead.
    if(key != null) {
      records.put(key, record);

      // The first record added to an empty list is preceded by two colour strips, so list entries
      // start at index 2, which is why selectedIndex starts at 2.
      if(itemList.size() == 0) {
        ColorStrip cs = new ColorStrip(MainCanvas.buttonTall.getWidth() - 5, 3, -2);
        cs.top = contentHeight;
        contentHeight += cs.getHeight();
        itemList.addElement(cs);
        cs = new ColorStrip(MainCanvas.buttonTall.getWidth() - 5, 1, Colors.getColor(14));
        cs.top = contentHeight;
        contentHeight += cs.getHeight();
        itemList.addElement(cs);
      }

      String name = null;
      String phone = null;

      // Full name
      name = record.findValue("4;105;");

      // The matched field text is read back as a field, leaving only the value.
      if(name != null)
        name = new PimField(name).text;

      int attribute = 1;

      // Probes phone attribute values 1 to 1022 in turn and keeps the first one found; a contact
      // with no phone leaves phone null.
      while(phone == null && attribute < 1023) {
        phone = record.findValue("4;115;" + attribute + ";");
        ++attribute;
      }
      // Keeps only the field's text, so "4;115;1;123" becomes "123".
      if(phone != null)
        phone = new PimField(phone).text;

      // The record key is stored as the item's data bytes so later commands can look the record up
      // again by uid.
      ListItem li = new ListItem((byte)0, name, phone, (byte)0, key.getBytes());
      li.top = contentHeight;
      li.left = 2;
      contentHeight += li.getHeight();
      itemList.addElement(li);
    } else {
      currentRecord = record;
      ItemListScreen form = buildEditForm(currentRecord);
      MainCanvas.setCurrentScreen(form);
    }
  }

  /** Empties the list before the phone book is listed into it again */
  public final void clearRecords() {
    records.clear();
    itemList.removeAllElements();
    contentHeight = 0;
    selectedIndex = 2;
    scrollOffset = 0;
  }

  private static String labelFor(int id) {
    switch (id) {
      case 100: return "Адрес:";
      case 101: return "День рождения:";
      case 102: return "Класс:";
      case 103: return "E-Mail:";
      case 104: return "Полный адрес:";
      case 105: return "Полное имя:";
      case 106: return "Имя:";
      case 107: return "Ник:";
      case 108: return "Заметки:";
      case 109: return "Организация:";
      case 115: return "Телефон:";
      case 116: return "Позиция:";
      case 117: return "ID:";
      case 118: return "Сайт:";
    }
    // Unknown ids fall back to a generic label such as "Label 120" rather than null.
    return "Label "+id;
  }

  /** Copies the edited values into the record and stores it */
  public final void storeRecord(ContactRecord record) {

    String recordId = null;

    if(record != null) {
      for(int i = 0; i < record.items.size(); ++i) {
        PimField pf = record.getItem(i);

        // Field UID carries the uid; when present the record is updated, otherwise it is added as
        // new.
        if(pf.key == Contact.UID)
          recordId = pf.text;
        
        if (pf.key != Contact.ADDR)
        {
          TextField tf = (TextField)itemEditors.get(pf);

          if(tf != null) {
            String text = tf.getText();

            switch (pf.type) {
              case PIMItem.BOOLEAN:
              {
                // Boolean fields are true only for the exact text "Да"; any other text, including
                // empty, stores false.
                pf.boolValue = text.equals("Да");
                break;
              }
              case PIMItem.INT:
              {
                // Empty or null text stores 0; non-numeric text leaves the value as it was.
                try {
                  pf.intValue = (text != null && text.length() > 0) ? Integer.parseInt(text) : 0;
                } catch (NumberFormatException e) { }
                break;
              }
              case PIMItem.DATE:
              {
                try {
                  pf.longValue = (text != null && text.length() > 0) ? Long.parseLong(text) : 0L;
                } catch (NumberFormatException e) { }
                break;
              }
              case PIMItem.STRING:
              {
                pf.text = text;
                break;
              }
            }
          }
        }
        else
          if (pf.arrayValue!=null)
          {
            // Address lines are read back from editors keyed "Addr0", "Addr1", ..., matching the
            // keys put in by buildEditForm.
            for(int j = 0; j < pf.arrayValue.length;j++)
            {
                TextField tf = (TextField)itemEditors.get("Addr"+j);
                pf.arrayValue[j] = tf.getText();
            }
          }

      }

      // Debug info
      System.out.println(record.toString());

      if(recordId != null)
        searcher.startUpdate(record, recordId);
      else
        searcher.startAdd(record, recordId);
    }
  }

  private String serializeRecords() {
    Enumeration e = records.elements();
    StringBuffer sb = new StringBuffer();

    while(e.hasMoreElements()) {
      ContactRecord record = ((ContactRecord)e.nextElement());

      // Records are joined with '\r' and each record's own fields are joined with '\n', the two
      // separators loadRecords splits on.
      if(sb.length() > 0)
        sb.append("\r");
      
      sb.append(record);
    }

    return sb.toString();
  }

  private void loadRecords(byte[] synchData, boolean newSync) {
    String text = null;
    String[] recordTexts = null;

    // The list is cleared only when data was read; a null record leaves the current list
    // untouched.
    if(synchData != null && (text = new String(synchData)) != null && (recordTexts = DeviceUtil.splitString(text, "\r")) != null) {
      records.clear();
      itemList.removeAllElements();
      // Heights, selection and scroll restart so putRecord lays the reloaded items out from the
      // top again and the selection points into the new list.
      contentHeight = 0;
      selectedIndex = 2;
      scrollOffset = 0;

      for(int i = 0; i < recordTexts.length; ++i) {
        ContactRecord record = new ContactRecord();

        String fields[] = DeviceUtil.splitString(recordTexts[i], "\n");
        String key = null;
        
        for(int j = 0; j < fields.length; ++j) {
          String field = fields[j];
          PimField pf = new PimField(field);

          record.addItem(pf);
          
          if(pf.key == Contact.UID)
            key = pf.text;
        }

        // Records without a uid field are parsed but dropped, neither listed nor added to the
        // phone book.
        if(key != null) {
          // Put record
          putRecord(key, record);

          // Each record gets its own searcher, as one searcher holds one pending operation; the
          // contact with the record's uid is updated, or added again when it is gone.
          new PimSearcher(this).startUpdate(record, key);
        }
      }
    }
  }

  public final void onCommand(short command) {
    switch (command) {
      case 501:
      {
        editSelectedRecord();
        break;
      }

      case 502:
      {
        searcher.listSupportedFields();
        break;
      }

      case 503:
      {
        if(itemList.size() == 0)
          break;

        // Selected item
        Item it = (Item)itemList.elementAt(selectedIndex);

        if(it.data != null) {
          String uid = new String(it.data);
          searcher.startDelete(uid);          
        }

        break;
      }

      case 504:
      {
        String serialized = serializeRecords();

        if(serialized != null) {
          MainCanvas.writeRecord("S:PIM", serialized.getBytes());
        }
        
        break;
      }

      case 505:
      {
        byte [] data = MainCanvas.readRecord("S:PIM");

        loadRecords(data, true);

        break;
      }
    }
  }

  public final void onLeftSoftKey() {

    if(!AppConfig.pimSupported)
      return;

    menuOpen = true;

    MainCanvas.playSound(4);

  }

  /** Opens the edit form for the selected record */
  protected final void editSelectedRecord() {

    // Does nothing without PIM support or with an empty list; non-contact items have no data and
    // are skipped below.
    if(!AppConfig.pimSupported || itemList.size() == 0)
      return;

    // Selected item
    Item it = (Item)itemList.elementAt(selectedIndex);

    if(it.data != null) {
      String uid = new String(it.data);

      // Pull the whole record for this uid
      currentRecord = (ContactRecord)records.get(uid);

      // Debug info
      System.out.println(currentRecord.toString());

      ItemListScreen form = buildEditForm(currentRecord);

      MainCanvas.setCurrentScreen(form);
    }
  }

  private ItemListScreen buildEditForm(ContactRecord record) {
    ItemListScreen form = new ItemListScreen(this, record, "Сохранить", "Назад");
    itemEditors = new Hashtable();
    
    for(int k = 0; k < record.items.size(); ++k) {
      String value = null;
      PimField pf = record.getItem(k);

      // Skip fields 110 to 114 and the UID
      if(pf.key >= 110 && pf.key <= 114 || pf.key == Contact.UID)
        continue;

      switch (pf.type) {
        case PIMItem.BOOLEAN:  value = "" + (pf.boolValue ? "Да" : "Нет"); break;
        case PIMItem.INT:  value = "" + pf.intValue; break;
        case PIMItem.DATE:  value = "" + pf.longValue; break;
        case PIMItem.STRING:  value = (pf.text != null) ? ("" + pf.text) : ""; break;
        case PIMItem.STRING_ARRAY:
        {
          if (pf.key == Contact.ADDR && pf.arrayValue!=null)
          {
            for(int j = 0; j < pf.arrayValue.length;j++)
            {
                String fName = labelFor(pf.key);

                // Each address line gets its own editor under "Addr"+j, and the field itself is
                // not added under its PimField key.
                itemEditors.put("Addr"+j, form.addTextItem(fName, pf.arrayValue[j], null, (short)64, 0));
            }
            continue;
          }
          value = "" + pf.text;
          break;
        }
      }

      String lbl = null;
      // A positive attribute label replaces the id label, so phone numbers show their kind, such
      // as home or mobile.
      if(pf.attributes > 0) {
        switch(pf.attributes) {
          case 1 : lbl = "Добавочный:"; break;
          case 4 : lbl = "Факс:"; break;
          case 8 : lbl = "Домашний:"; break;
          case 512 : lbl = "Рабочий:"; break;
          case 16 : lbl = "Мобильный:"; break;
          case 32 : lbl = "Другой телефон:"; break;
          case 2 : lbl = "По умолчанию:"; break;
          case 128 : lbl = "Основной:"; break;
          case 256 : lbl = "Для сообщений:"; break;
          case 64 : lbl = "Пейджер:"; break;
          default: lbl = "ATTR: "+pf.attributes;
        }
      }
      else {
        lbl = labelFor(pf.key);
      }

      // Editors are keyed by the field object itself, so storeRecord must look them up with the
      // same PimField instances.
      itemEditors.put(pf, form.addTextItem(lbl, value, null, (short)64, 0));
    }

    return form;
  }

  protected final void moveUp() {
    // An empty list, or the text shown without PIM support, has nothing to select.
    if(!AppConfig.pimSupported || itemList.size() == 0)
      return;

    if(selectedIndex > 0)
      --selectedIndex;

    Item item = (Item)itemList.elementAt(selectedIndex);

    // Check to see if the item we landed on can handle focus
    if(!item.isSelectable()) {
      ++selectedIndex;
      item = (Item)itemList.elementAt(selectedIndex);
    }

    // scrollOffset is zero or negative; a selected item above the view shifts content down just
    // enough to show its top.
    int visibleTop = item.top + scrollOffset;

    // Don't do anything if we don't need to scroll
    if(visibleTop < 0)
      scrollOffset -= visibleTop;
  }

  protected final void moveDown() {
    if(!AppConfig.pimSupported || itemList.size() == 0)
      return;

    if(selectedIndex < itemList.size() - 1)
      ++selectedIndex;

    Item item = (Item)itemList.elementAt(selectedIndex);

    // Check to see if the item we landed on can handle focus
    if(!item.isSelectable()) {
      --selectedIndex;
      item = (Item)itemList.elementAt(selectedIndex);
    }

    int spaceBelow = getContentHeight() - (item.top + scrollOffset + item.getHeight());

    // Don't do anything if we don't need to scroll
    if(spaceBelow < 0)
      scrollOffset += spaceBelow - 6;
  }

  protected final void onUp() {
    moveUp();
  }

  protected final void onLeft() {
  }

  protected final void onFire() {
    editSelectedRecord();
  }

  protected final void onRight() {
  }

  protected final void onDown() {
    moveDown();
  }

  protected final void onSoftKeyLeft() {
  }

  protected final void onSoftKeyRight() {
  }

  public final void onRightSoftKey() {
    MainCanvas.refreshScreen();    
  }

  /** Paint method */
  public final void paint(Graphics g) {
    // Set background
    g.setColor(backgroundColor);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    
    // Save so we can restore
    int clip_x = g.getClipX();
    int clip_y = g.getClipY();
    int clip_width = g.getClipWidth();
    int clip_height = g.getClipHeight();

    // Paint scrolling regions
    int dy = scrollOffset + contentTop;
    g.setClip(0, contentTop, MainCanvas.screenWidth, viewHeight);
    // Items are laid out in content coordinates, so one translation applies both the scroll and
    // the view's top offset.
    g.translate(0, dy);

    if(itemList.size() > 0) {
      // Draw list
      synchronized (itemList) {
        for(int i = 0; i < itemList.size(); ++i) {
          Item item = (Item)itemList.elementAt(i);
          if(i == selectedIndex && item.isSelectable())
            item.paintFocused(g);
          else
            item.paint(g);
        }
      }
    }

    // Restore y translation
    g.translate(0, -dy);

    // Restore clip
    g.setClip(clip_x, clip_y, clip_width, clip_height);

    // Draw scroller
    if(contentHeight > 0) {
      // The thumb is proportional: a 200 pixel view over 800 pixels of content gives a 50 pixel
      // thumb.
      int barHeight = contentHeight > viewHeight ? viewHeight * viewHeight / contentHeight : viewHeight;
      // Thumb position scales the scrolled distance the same way: scrollOffset -400 with those
      // sizes puts it 100 pixels below contentTop.
      int top = contentTop + viewHeight * -scrollOffset / contentHeight;
      int left = MainCanvas.screenWidth - MainCanvas.scrollbarTrack.getWidth();
      int width = MainCanvas.screenWidth - left;
      g.drawRegion(MainCanvas.scrollbarTrack, 0, 0, width, viewHeight, Sprite.TRANS_NONE, left, contentTop, Graphics.TOP | Graphics.LEFT);
      width = MainCanvas.scrollbarThumb.getWidth();
      g.drawRegion(MainCanvas.scrollbarThumb, 0, 0, width, barHeight, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
    }

    paintContent(g);
  }

  public final String getLeftLabel() {
      String ret = "";
      
      if (currentMenu==null)
        ret = "";
      else if (!menuOpen)
        ret = "Меню";
      else
        ret = "Выбрать";

      return ret;
  }

  public final String getRightLabel() {
      String ret = "Назад";
      
      if (menuOpen || awaitingReply)
        ret = "Отмена";

      return ret;
  }

  public final int getScreenType() {
      return 9;
  }

  // Menu Stuff
  protected final MenuNode createDefaultMenu() {

    if(!AppConfig.pimSupported)
      return null;

    // Menu nodes
    MenuNode pimMenu = new MenuNode("PIM Menu");

    // Add menu commands
    pimMenu.addChild(createCommand);
    pimMenu.addChild(editCommand);
    pimMenu.addChild(deleteCommand);
    pimMenu.addChild(fromServerCommand);
    pimMenu.addChild(toServerCommand);
    pimMenu.addChild(syncCommand);
    pimMenu.addChild(exitCommand);

    return pimMenu;
  }

  /** Page scrolling is not used on this screen */
  protected final void scrollPage(boolean up) {
  }

  protected final void scrollBy(int deltaY) {
  }

  protected final void setScrollPosition(int yPos) {
  }
}
