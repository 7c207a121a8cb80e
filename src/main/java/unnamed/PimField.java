/*
 * Holds one PIM field value with its key and its javax.microedition.pim PIMItem type constant, and
 * converts it to and from a semicolon-separated line. toString chooses the layout by type, and the
 * String constructor reads it back with the private split helper. Text and string-array values are
 * read by taking the substring after the leading parts, so separators inside the value survive the
 * round trip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.pim.PIMItem;

/**
 * One typed value under a key, stored as "type;key;value". Types: 1 boolean as 1/0, 2 long, 3 int,
 * 4 text with optional attributes, 5 tab-joined strings. Only the text constructor stores
 * attributes; the others keep 0.
 */
public final class PimField {
    public int key;
    public int attributes;
    public int type;
    public int intValue;
    public long longValue;
    public boolean boolValue;
    public String text;
    public String[] arrayValue;

/**
 * A null text is stored as "" so toString and the ';' test see a string.
 */
public PimField(int key, int attributes, int type, String text) {
    this.key = key;
    this.attributes = attributes;
    this.type = type;
    this.text = text != null ? text : "";
}

/**
 * The array reference is kept as passed.
 */
public PimField(int key, int attributes, int type, String[] value) {
    this.key = key;
    this.attributes = 0;
    this.type = type;
    this.arrayValue = value;
}

public PimField(int key, int attributes, int type, long value) {
    this.key = key;
    this.attributes = 0;
    this.type = type;
    this.longValue = value;
}

public PimField(int key, int attributes, int type, boolean value) {
    this.key = key;
    this.attributes = 0;
    this.type = type;
    this.boolValue = value;
}

public PimField(int key, int attributes, int type, int value) {
    this.key = key;
    this.attributes = 0;
    this.type = type;
    this.intValue = value;
}

// parses the "type;key;value" form written by toString()
public PimField(String text) {
    String[] parts = split(text, ";");
    // Input with fewer than two parts leaves type 0, which toString turns into "-1;0".
    if(parts.length >= 2)
    {
        this.type = Integer.parseInt(parts[0]);
        this.key = Integer.parseInt(parts[1]);
        if(this.type == PIMItem.BOOLEAN)
        {
            this.boolValue = Integer.parseInt(parts[2]) == 1;
        } else if(this.type == PIMItem.INT)
        {
            this.intValue = Integer.parseInt(parts[2]);
        } else if(this.type == PIMItem.DATE)
        {
            // An empty date value reads as 0, for example "2;5;" splits into "2", "5" and "".
            this.longValue = parts[2].equals("") ? 0L : Long.parseLong(parts[2]);
        } else if(this.type == PIMItem.STRING)
        {
            // Four or more parts mean toString wrote attributes before the text; the text is the
            // rest, ';' included.
            if(parts.length > 3)
            {
                this.attributes = Integer.parseInt(parts[2]);
                // The offset skips three parts and three separators. Example: "4;7;2;a;b" gives 1
                // + 1 + 1 + 3 = 6, so the text is "a;b".
                this.text = text.substring(parts[0].length() + parts[1].length() + parts[2].length() + 3);
            } else
            {
                this.text = parts[2];
            }
        } else if(this.type == PIMItem.STRING_ARRAY)
        {
            // Skips "type;key;" and splits the rest on tabs, so ';' inside elements is kept.
            // Example: "5;9;x\ty" gives x and y.
            this.arrayValue = split(text.substring(parts[0].length() + parts[1].length() + 2), "\t");
        }
    }
}

public final String toString() {
            switch (this.type) {
                case PIMItem.BOOLEAN:
                    StringBuffer b1 = new StringBuffer();
                    b1 = b1.append(this.type).append(";")
                            .append(this.key).append(";")
                            .append(this.boolValue ? "1" : "0");
                    return b1.toString();
                case PIMItem.INT:
                    StringBuffer b3 = new StringBuffer();
                    b3 = b3.append(this.type).append(";")
                            .append(this.key).append(";")
                            .append(this.intValue);
                    return b3.toString();
                case PIMItem.DATE:
                    StringBuffer b2 = new StringBuffer();
                    b2 = b2.append(this.type).append(";")
                            .append(this.key).append(";")
                            .append(this.longValue);
                    return b2.toString();
                case PIMItem.STRING:
                    StringBuffer b4;
                    // Attributes are written when positive or when the text holds a ';', matching
                    // the parser's four-part form. Example: type 4, key 7, attributes 2, text "x"
                    // gives "4;7;2;x"; attributes 0, text "a;b" gives "4;7;0;a;b".
                    if(this.attributes > 0 || (this.text != null && this.text.indexOf(';') >= 0))
                    {
                        b4 = new StringBuffer();
                        b4 = b4.append(this.type).append(";")
                                .append(this.key).append(";")
                                .append(this.attributes).append(";")
                                .append(this.text != null ? this.text : "");
                        return b4.toString();
                    } else
                    {
                        b4 = new StringBuffer();
                        b4 = b4.append(this.type).append(";")
                                .append(this.key).append(";")
                                .append(this.text != null ? this.text : "");
                        return b4.toString();
                    }
                // Type -1 is written like plain text without attributes.
                case -1:
                    b4 = new StringBuffer();
                    b4 = b4.append(this.type).append(";")
                            .append(this.key).append(";")
                            .append(this.text != null ? this.text : "");
                    return b4.toString();
                case PIMItem.STRING_ARRAY:
                    b1 = new StringBuffer();
                    // Tab-joined to mirror the tab split in the parsing constructor.
                    String joined = DeviceUtil.joinStrings(this.arrayValue, "\t");
                    b1 = b1.append(this.type).append(";")
                            .append(this.key).append(";")
                            .append(joined);
                    return b1.toString();
        }
    // Any other type falls back to this fixed form.
    return "-1;0";
}

// returns the whole string as one part when the separator does not occur in it
private static String[] split(String str, String delim) {
    String work_str = str;

    // Null input, or a separator longer than the string (such as "" with ";"), gives null rather
    // than an array.
    if(work_str == null)
        return null;
    if(delim.length() > str.length())
        return null;
    if(str.indexOf(delim) < 0)
        return new String[] { str };
    Vector parts;
    int i = 0;
    parts = new Vector();

    // Each cut removes the part and its separator from work_str. Adjacent or trailing separators
    // give empty parts, for example "a;;b;" gives a, "", b, "".
    for(int j = work_str.indexOf(delim);
        j >= 0;
        j = work_str.indexOf(delim))
    {
        parts.addElement(work_str.substring(0, j));
        work_str = work_str.substring(j + delim.length());
    }
    parts.addElement(work_str);
    String result[] = new String[parts.size()];
    while(i < parts.size())
    {
        result[i] = (String) parts.elementAt(i);
        i++;
    }

    parts.setSize(0);
    return result;
}
}
