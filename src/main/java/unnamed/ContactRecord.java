package unnamed;

import java.util.Vector;

public final class ContactRecord {

  Vector items = null;

  public ContactRecord() {
    items = new Vector();
  }

  public final void addItem(PimField field) {
    items.addElement(field);
  }

  public final PimField getItem(int index) {
    return (PimField)items.elementAt(index);
  }

  public final String findValue(String prefix) {

    if(prefix == null)
      return null;

    for(int i = 0; i < items.size(); i++) {
      PimField pf = getItem(i);
      String text = pf.toString();

      // Matches by field-text prefix and ignores fields with nothing after the prefix; the whole
      // field text is returned, prefix included.
      if(text != null && text.startsWith(prefix) && text.length() > prefix.length())
        return text;
    }
    return null;
  }

  public final String toString() {
    StringBuffer sb = new StringBuffer();

    if(items == null) {
      sb.append("null info");
      return sb.toString();
    }

    int size = items.size();

    for(int i = 0; i < size; i++) {
      PimField pf = (PimField)items.elementAt(i);

      if(pf != null) {
        sb.append("\n");
        sb.append(pf.toString());
      }
      else
        sb.append("null item " + i);
    }

    // Removes the leading separator; with no items the buffer is empty and stays so.
    if(sb.length() > 0)
      sb.deleteCharAt(0);
    
    return sb.toString();
  }
}
