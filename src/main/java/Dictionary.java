/*
 * A dictionary MIDlet that looks up headwords by prefix and keeps a history of words whose
 * translations were shown. The constructor reads the volume index into the shared buf and loads
 * the history from a record store. When the user enters a prefix, commandAction lowercases it and
 * calls getSelection, which reads volume resources into the same buf and decodes their entries. It
 * then shows an alert, a TranslationBox or a PrefixList. An empty prefix opens the history list
 * instead.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Dictionary extends MIDlet implements CommandListener {
   /**
    * Text box where the prefix is typed; other screens return to it with their Back command.
    */
   TextBox  mainMenu;

   static Command QUIT_CMD = new Command(Locale.EXIT, Command.EXIT, 2);
   static Command BACK_CMD = new Command(Locale.BACK, Command.BACK, 2);
   static Command TRANSLATE_CMD = new Command(Locale.TRANSLATE, Command.OK, 1);
   static Command ORDER_BY_FREQUENCY_CMD = new Command(Locale.BY_FREQUENCY, Command.ITEM, 1);
   static Command ORDER_BY_TIME_CMD = new Command(Locale.BY_TIME, Command.ITEM, 1);

   static final int MAX_LENGTH = 32;
   /**
    * Size of buf, so also the largest index or volume resource that can be read in full.
    */
   static final int MAX_FILE_SIZE = 32768;
   static final int SELECTION_LIMIT = 32;
   static final char SEPARATOR = ':';
   Volume[] volumes;
   int nVolumes;
   /**
    * Shared by buildIndex and getSelection, so a load by either one overwrites the other's data.
    */
   byte[] buf = new byte[MAX_FILE_SIZE];
   int prevVolumeSize;
   /**
    * Volume number whose bytes are currently in buf; -1 means buf holds no volume.
    */
   int prevVolumeIndex;
   /**
    * Element i matches record id i+1 in store, since records are only added or overwritten here.
    */
   Vector translatedWords = new Vector();
   RecordStore store;

   /**
    * Rebuilds the history from records 1..n, each read as one unsigned frequency byte followed by
    * the word's bytes.
    */
   private void openStore() {
      try { 
         store = RecordStore.openRecordStore("DICTIONARY", true);
         int n = store.getNumRecords();
         translatedWords.setSize(n);
         for (int i = 0; i < n;) { 
            byte[] b = store.getRecord(++i);
            TranslatedWord w = new TranslatedWord();
            w.frequency = b[0] & 0xFF;
            w.word = new String(b, 1, b.length-1);
            translatedWords.setElementAt(w, i-1);
         }
      } catch (RecordStoreException e) { 
          e.printStackTrace();
          // With store null, later history updates stay in memory only.
          store = null;
      }
   }

   private void closeStore() {
      if (store != null) { 
         try { 
            store.closeRecordStore();
	    store = null;
	 } catch (RecordStoreException e) { 
            e.printStackTrace();
         }         
      }
   }

   class Volume { 
      String first;
      String last;
   }

   void addTranslatedWord(String word) { 
      int n = translatedWords.size();
      for (int i = 0; i < n; i++) { 
          TranslatedWord w = (TranslatedWord)translatedWords.elementAt(i);
	  if (w.word.equals(word)) { 
              // Capped at 255 because openStore reads the frequency back from a single unsigned
              // byte.
              if (w.frequency < 255) { 
                  w.frequency += 1;
                  if (store != null) { 
                      byte[] b = w.pack();
		      try { 
                          store.setRecord(i+1, b, 0, b.length);
		      } catch (RecordStoreException e) { 
                          e.printStackTrace();
                      }
		  }
              }
              return;
	  }
      }
      // A new word starts at frequency 1 and is appended, taking the next record id.
      TranslatedWord w = new TranslatedWord();
      w.word = word;
      w.frequency = 1;
      if (store != null) { 
          byte[] b = w.pack();
          try { 
              store.addRecord(b, 0, b.length);
	  } catch (RecordStoreException e) { 
              e.printStackTrace();
              // Record id i+1 must keep matching vector index i, so an unsaved word is not listed.
              return;
          }
      }
      translatedWords.addElement(w);
   }

   public Dictionary()
   { 
      mainMenu = new TextBox(Locale.PREFIX, "", MAX_LENGTH, 0);
      mainMenu.addCommand(QUIT_CMD);
      mainMenu.addCommand(TRANSLATE_CMD);
      // buildIndex runs first and throws an Error if the index cannot be read.
      buildIndex();
      openStore();
   }

   protected void destroyApp(boolean unconditional) { 
      mainMenu = null;
      closeStore();
   }

   protected void pauseApp() {}

   protected void startApp() { 
       Display.getDisplay(this).setCurrent(mainMenu);
       mainMenu.setCommandListener(this);
   }

   /**
    * Maps each byte to a char from 0 to 255, so headwords use one byte per character.
    */
   static String getString(byte[] buf, int offs, int len) { 
      char[] wch = new char[len];
      int i = 0;
      while (i < len) wch[i++] = (char)(buf[offs++] & 0xFF);
      return new String(wch);
   }

   /**
    * Translations are stored as runs of a length byte L, a shared high byte and L low bytes, ended
    * by a zero length. For bytes 2,4,16,17,0 starting at 0, the first run moves i to 4, the zero
    * ends the scan, and 5 is returned.
    */
   static int getUnicodeStringEnd(byte[] buf, int i) {
      for(;;) { 
         int len = buf[i] & 0xFF;
         if (len == 0) break;
         i += 2 + len;
      }
      return i+1;
   }

   /**
    * Each char is the run's high byte shifted left by 8, ORed with one low byte, so the run
    * 2,4,16,17 gives chars 0x410 and 0x411.
    */
   static String getUnicodeString(byte[] buf, int i) {
      char[] wch = new char[256]; // record size limit
      int k = 0;
      for (;;) { 
         int len = buf[i++] & 0xFF;
         if (len == 0) break;
         int b = buf[i++] << 8;
         while (--len >= 0) {
            wch[k++] = (char)(b | (buf[i++] & 0xFF));
         }
      }
      return new String(wch, 0, k);
   }

   static String rusLowerCase(String str) { 
      return str.toLowerCase();
   }

   /**
    * The index has one "first:last" line per volume, and each line, including the last, must end
    * with '\n'.
    */
   private void buildIndex() {
      int i, len = 0;
      try { 
         InputStream in = getClass().getResourceAsStream("/dictionary.idx");
         // A stream may return fewer bytes than asked, so read until the file ends.
         for (int n; (n = in.read(buf, len, buf.length - len)) > 0; len += n);
         in.close();
      } catch (IOException x) { 
          throw new Error("Failed to read index");
      }
      Vector v = new Vector();
      String first;
      String last;
      // Line i of the index describes resource volume.(i+1), and the loop's i++ steps past the
      // '\n'.
      for (i = 0; i < len; i++) {
         int j;
         for (j = i; buf[j] != SEPARATOR; j++);
         first = getString(buf, i, j-i);
         j++;
         for (i = j; buf[i] != '\n'; i++);
         last = getString(buf, j, i-j);
         Volume vol = new Volume();
         vol.first = first;
         vol.last = last;
         v.addElement(vol);
      }
      nVolumes = v.size();
      volumes = new Volume[nVolumes];
      // buf now holds the index rather than a volume, so the volume cache must not be reused.
      prevVolumeIndex = -1; 
      for (i = 0; i < nVolumes; i++) { 
         volumes[i] = (Volume)v.elementAt(i);
      }
   }

   /**
    * Returns up to 32 entries, starting at the first headword that is not less than prefix. Once a
    * headword starting with prefix has been seen, the first one that does not ends the search. If
    * none matches, the nearest following words are returned instead. For "cat", the entries
    * "catch", "cats" and then "cave" give {catch, cats}.
    */
   public Vector getSelection(String prefix)
   {
      if (nVolumes == 0) buildIndex();
      Vector v = new Vector();
      int n = nVolumes;
      Volume[] vol = volumes;
      boolean inside = false;

      try { 
	 int i = 0;
         while (i < n && vol[i].last.compareTo(prefix) < 0) i++;
         while (i < n) {
            int curr;
            if (prevVolumeIndex != i) { 
               // Without a leading slash, the name resolves against this default-package class,
               // which is the root.
               InputStream in = getClass().getResourceAsStream("volume." + (i+1));
               curr = 0;
               for (int r; (r = in.read(buf, curr, buf.length - curr)) > 0; curr += r);
               prevVolumeIndex = i;
               prevVolumeSize = curr;
               in.close();
            } else { 
               curr = prevVolumeSize;
            }
            String str;
            String prev = vol[i].first;
            int j = 0;
            while (j < curr) { 
               int start = j;
               while (buf[j] != SEPARATOR) { 
                  j += 1;
               }
               // a leading digit is the length of the prefix shared with the previous word
               if (buf[start] >= '0' && buf[start] <= '9') {
                  // With prev "cater", the entry "3s" becomes "cat" + "s", giving "cats".
                  int prefLen = buf[start] - '0';
                  str = prev.substring(0, prefLen) + getString(buf, start+1, j-start-1);
               } else {
                  str = getString(buf, start, j-start);
               }
               // start now points at the translation runs, and j moves past them to the next
               // entry.
               start = ++j;
               j = getUnicodeStringEnd(buf, j);
               if (str.compareTo(prefix) >= 0) { 
                  if (str.startsWith(prefix)) { 
                      inside = true;
                  } else if (inside) {
                      return v;
		  }
                  v.addElement(new Translation(str, getUnicodeString(buf, start)));
                  if (v.size() == SELECTION_LIMIT) { 
                      return v;
		  }
	      }
              // prev is updated for every entry, including skipped ones, because the next
              // compressed entry builds on it.
              prev = str;
            }
            i += 1;
         }
      } catch (IOException e) {
          e.printStackTrace();
      }
      return v;
   }

   public void commandAction(Command command, Displayable d) {
      if (command == QUIT_CMD) { 
          destroyApp(true);
          notifyDestroyed();
      } else { 
           // An empty string opens the history, which happens only if it has entries.
           String str = rusLowerCase(mainMenu.getString());
           if (str.length() == 0) { 
               if (translatedWords.size() > 0) { 
                   new TranslatedList(this);
	       }
           } else {
               mainMenu.setTitle(Locale.ONE_MINUTE);
               mainMenu.setString(Locale.SEARCHING);
               Vector v = getSelection(str);
               switch (v.size()) { 
               case 0:
                   Alert alert = new Alert(str, Locale.NO_VARIANTS, null, AlertType.ERROR);
                   alert.setTimeout(Alert.FOREVER);
                   Display.getDisplay(this).setCurrent(alert, mainMenu);
                   break;
               // A single result opens directly only if it is the exact word; otherwise control
               // falls through to the list.
               case 1:
                  if (((Translation)v.firstElement()).word.equals(str)) { 
                      new TranslationBox(this, mainMenu, (Translation)v.firstElement());
                      break;
	          }
	       default:
	          new PrefixList(this, mainMenu, v);
               }
               // Restores the title and the typed text, now lowercased, after the search messages.
               mainMenu.setTitle(Locale.PREFIX);
               mainMenu.setString(str);
           }
      }
   }
}
