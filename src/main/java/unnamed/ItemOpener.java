package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

/**
 * Utility class for editing text strings in a textbox
 */
public final class ItemOpener extends TextBox implements CommandListener {

    /* ========== Command definitions ========== */
    public  final Command smileysCommand = new Command("Смайлики", Command.EXIT, 1);
    private final Command cancelCommand = new Command("Отмена", Command.BACK, 1);
    public final Command okCommand = new Command("Ок", Command.OK, 1);

    /* ========== Instance variables ========== */
    private final TextField owner;        // Reference to the owning text field

    /**
     * Building the box also makes it the current display.
     */
    public ItemOpener(TextField owner) {
        // Initialize parent TextBox with empty text
        super(owner.label, "", owner.maxLength, owner.mode);

        // Initialize instance variables
        this.owner = owner;

        // Set current text or empty string
        if (owner.getText() != null) {
            // The owner's text is put in after construction. TextBox rejects text longer than
            // owner.maxLength with IllegalArgumentException.
            setString(owner.getText());
        } else {
            setString("");
        }

        // Add commands
        addCommand(cancelCommand);
        addCommand(okCommand);

        // Add smileys command only for unrestricted text input mode
        if (owner.mode == javax.microedition.lcdui.TextField.ANY) {
            addCommand(smileysCommand);
        }

        // Set command listener and display
        setCommandListener(this);
        Yapp.display.setCurrent(this);
    }

    /**
     * Whatever the command, the default screen gets a repaint.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.equals(okCommand)) {
            // Save changes and return to main canvas
            owner.setText(this.getString());
            // The owner's text changes only here.
            Yapp.display.setCurrent(MainCanvas.instance);
        } else if (c.equals(cancelCommand)) {
            // Cancel changes and return to main canvas
            this.setString("");
            // Cancel clears the box but leaves the owner's text unchanged.
            Yapp.display.setCurrent(MainCanvas.instance);
        } else if (c.equals(smileysCommand)) {
            // Open smiley selector
            MainCanvas.setCurrentScreen(new SmileSelector(this, MainCanvas.getActiveScreen()));
        }

        // Request UI refresh
        MainCanvas.defaultScreen.needsRepaint = true;
    }
}
