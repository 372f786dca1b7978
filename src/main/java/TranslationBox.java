/*
 * A form showing one translation, titled with its headword. Constructing it records the word in
 * the history and makes the form current. Any command, which can only be Back, returns to the
 * screen it was opened from.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class TranslationBox extends Form implements CommandListener { 
    Dictionary  dictionary;
    Displayable parent;

    TranslationBox(Dictionary dictionary, Displayable parent, Translation tran) { 
        super(tran.word);
        this.dictionary = dictionary;
        this.parent = parent;
        // Each display of a translation raises its word's frequency in the history.
        dictionary.addTranslatedWord(tran.word);
        append(new StringItem(null, tran.translation));
	setCommandListener(this);	
        addCommand(Dictionary.BACK_CMD);
        Display.getDisplay(dictionary).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
        Display.getDisplay(dictionary).setCurrent(parent);
    }
}
