/*
 * Shows an exclusive choice list built from a ChoiceItem's options and preselects the entry equal
 * to the item's current text. OK writes the chosen string back to the item. Either command then
 * returns to the main canvas and marks the default screen for repaint.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

public final class ChoiceForm extends Form implements CommandListener
{
	/* Поля */
	private final Command cancelCommand;

	private final Command okCommand;

	private final ChoiceItem dataSource;

	private final ChoiceGroup choices;

	/* Конструкторы */
	public ChoiceForm(ChoiceItem dataSource)
	{ 
		super("");

		cancelCommand = new Command("Отмена", Command.CANCEL, 0);
		okCommand = new Command("Ок", Command.OK, 0);
		choices = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		
		append(choices);
		this.dataSource = dataSource;

		for (int i = 0; i < dataSource.options.length; i++)
		{
			choices.append(dataSource.options[i], null);
			
			// The check runs as each option is appended, so index i is the entry just added. If
			// several options equal the text, the last match stays selected, because an EXCLUSIVE
			// group holds one selection.
			if (dataSource.getText().equals(choices.getString(i)))
			{
				choices.setSelectedIndex(i, true);
			}
		}

		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);

		// The constructor makes itself the current displayable, so creating a ChoiceForm is enough
		// to show it.
		Yapp.display.setCurrent(this);
	}

	/* Методы */
	public final void commandAction(Command command, Displayable sender)
	{
		if (command.equals(okCommand))
		{
			dataSource.setText(choices.getString(choices.getSelectedIndex()));
		}

		// Both OK and Cancel reach this line, so cancelling also returns to the canvas, leaving
		// the item's text unchanged.
		Yapp.display.setCurrent(MainCanvas.instance);

		MainCanvas.defaultScreen.needsRepaint = true;
	}

}
