/*
 * A history screen listing the words from dictionary.translatedWords, which can be shown in time
 * order or by descending frequency. The constructor takes a snapshot of both orderings. The order
 * commands swap which array backs the list, and selecting an item opens a TranslationBox for that
 * word.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class TranslatedList extends List implements CommandListener { 
    Dictionary dictionary;
    TranslatedWord[] words;
    TranslatedWord[] wordsByTime;
    TranslatedWord[] wordsByFreq;

    TranslatedList(Dictionary dictionary) { 
        super(Locale.HISTORY, List.IMPLICIT);
        this.dictionary = dictionary;
	wordsByTime = new TranslatedWord[dictionary.translatedWords.size()];
        // One counter for each frequency from 0 to 255, the range that addTranslatedWord and
        // openStore allow.
        int[] dist = new int[256];
        int n = wordsByTime.length;
	for (int i = 0; i < n; i++) { 
            TranslatedWord w = (TranslatedWord)dictionary.translatedWords.elementAt(i);
            append(w.word, null);
            dist[w.frequency] += 1;
            wordsByTime[i] = w;
        }
        int pos = 0;
        // Turns counts into start positions, highest frequency first. With one word at frequency 3
        // and two at frequency 1, this gives dist[3]=0 and dist[1]=1.
        for (int i = dist.length; --i >= 0;) { 
            int cnt = dist[i];
	    dist[i] = pos;
            pos += cnt;
        }
        words = wordsByTime;
        wordsByFreq = new TranslatedWord[n];
        // A stable placement, so words with equal frequency keep their time order.
        for (int i = 0; i < n; i++) { 
            wordsByFreq[dist[words[i].frequency]++] = words[i];
        }
        setCommandListener(this);	
        addCommand(Dictionary.BACK_CMD);
        addCommand(Dictionary.ORDER_BY_FREQUENCY_CMD);
        Display.getDisplay(dictionary).setCurrent(this);
    }

    /**
     * Both arrays hold the same words, so set replaces the rows in place.
     */
    private void resetList() { 
        int n = words.length;
        for (int i = 0; i < n; i++) {
	    set(i, words[i].word, null);
	}
    }

    public void commandAction(Command c, Displayable d) { 
        if (c == Dictionary.BACK_CMD) { 
            Display.getDisplay(dictionary).setCurrent(dictionary.mainMenu);
        } else if (c == Dictionary.ORDER_BY_FREQUENCY_CMD) { 
            // Swaps the commands so that only the other ordering is offered.
            removeCommand(Dictionary.ORDER_BY_FREQUENCY_CMD);
            addCommand(Dictionary.ORDER_BY_TIME_CMD);
            words = wordsByFreq;
	    resetList();
        } else if (c == Dictionary.ORDER_BY_TIME_CMD) { 
            addCommand(Dictionary.ORDER_BY_FREQUENCY_CMD);
            removeCommand(Dictionary.ORDER_BY_TIME_CMD);
            words = wordsByTime;
            resetList();
        } else { 
            int i = getSelectedIndex(); 
            if (i >= 0) { 
	        // The word came from a dictionary entry, so the first entry not less than it is the
	        // word itself.
	        Vector v = dictionary.getSelection(words[i].word);
                new TranslationBox(dictionary, this, (Translation)v.elementAt(0));
            }
        }
    }
}
