/*
 * Shows a set of Translation entries as a list of their words, and opens a TranslationBox for the
 * picked one. The constructor appends the words in Vector order and then makes the list current,
 * so each list index matches its Vector index. Back returns to the screen that was current before.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PrefixList extends List implements CommandListener {
	Dictionary dictionary;
	Displayable parent;
	Vector selection;

	PrefixList(Dictionary dictionary, Displayable previous, Vector selection) { 
		super(Locale.SELECT_WORD, List.IMPLICIT);
		this.dictionary = dictionary;
		parent = previous;
		this.selection = selection;
		for (int i = 0, n = selection.size(); i < n; i++) { 
			append(((Translation)selection.elementAt(i)).word, null);
		}
		setCommandListener(this);
		addCommand(Dictionary.BACK_CMD);
		Display.getDisplay(dictionary).setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == Dictionary.BACK_CMD) {
			selection = null;
			Display.getDisplay(dictionary).setCurrent(parent);
		} else { 
			int selected = getSelectedIndex();
			// getSelectedIndex yields -1 when the list is empty, so nothing opens then.
			if (selected >= 0) {
				new TranslationBox(dictionary, this, (Translation)selection.elementAt(selected));
			}
		}
	}
}
