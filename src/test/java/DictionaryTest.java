/*
 * Runs the Dictionary MIDlet inside MicroEmulator's headless host and drives it as a user would:
 * it sets text, selects list entries and fires commands through the emulator's display access. It
 * then checks screen titles, list entries, command labels and translation text. Each helper first
 * waits on the display's serial queue, so a check sees the screen left by the previous command.
 * Some tests call the MIDlet's decoding methods and getSelection directly, and one reloads its
 * classes with streams that read short. Others inspect the history vector and the record store,
 * including after a restart.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlet in MicroEmulator's headless host through its own screens and commands, as a
 * user does with the phone's keys.
 */
public class DictionaryTest {
    /**
     * A fresh instance is taken from the emulator before each test by start.
     */
    Dictionary d;

    @Before
    public void start() {
        // Set before the emulator starts, so no screen is needed for AWT.
        System.setProperty("java.awt.headless", "true");
        // The system class loader is asked for the MIDlet class, so the instance can be cast to
        // the test's own Dictionary type on the next line.
        Headless.main(new String[] {"--appclassloader", "system", "Dictionary"});
        d = (Dictionary) MIDletBridge.getCurrentMIDlet();
    }

    /** The shown screen, once the display has handled every change asked of it so far. */
    Displayable current() throws InterruptedException {
        // Waiting twice means that work queued while the first callback was pending has also run
        // before the current screen is read.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(d).callSerially(done::countDown);
            // A display thread that is stuck fails the test after 5 seconds instead of hanging it.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        return Display.getDisplay(d).getCurrent();
    }

    void press(Command c) throws InterruptedException {
        // The command goes to the listener of the shown screen as a key press would, and current()
        // first lets earlier screen changes finish.
        MIDletBridge.getMIDletAccess(d).getDisplayAccess().commandAction(c, current());
    }

    /**
     * Fails with a ClassCastException if the shown screen is not the text box.
     */
    void query(String text) throws InterruptedException {
        ((TextBox) current()).setString(text);
        press(Dictionary.TRANSLATE_CMD);
    }

    /**
     * Selecting and then firing SELECT_COMMAND is how an implicit list reports a choice.
     */
    void choose(int index) throws InterruptedException {
        ((List) current()).setSelectedIndex(index, true);
        press(List.SELECT_COMMAND);
    }

    /** Opens a word's translation from the text box and goes back. */
    void open(String word) throws InterruptedException {
        query(word);
        // A title equal to the word shows that its translation opened directly rather than a list.
        assertEquals(word, current().getTitle());
        press(Dictionary.BACK_CMD);
    }

    /**
     * Entries are joined in list order, for example "cat,catch,cattle".
     */
    String items() throws InterruptedException {
        List list = (List) current();
        ArrayList<String> words = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) words.add(list.getString(i));
        return String.join(",", words);
    }

    /**
     * Labels are sorted so that the check does not depend on the order the commands were added,
     * for example "Выход,Перевод".
     */
    String commands() throws InterruptedException {
        current();
        ArrayList<String> labels = new ArrayList<>();
        for (Object ui : MIDletBridge.getMIDletAccess(d).getDisplayAccess().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        labels.sort(null);
        return String.join(",", labels);
    }

    String translation() throws InterruptedException {
        // The translation text is read from the form's first item, which must be a StringItem.
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    @Test
    public void startShowsPrefixBox() throws Exception {
        assertTrue(current() instanceof TextBox);
        assertEquals("Префикс слова", current().getTitle());
        assertEquals("Выход,Перевод", commands());
    }

    @Test
    public void prefixListsMatchesAcrossVolumesAndOpensTranslation() throws Exception {
        // An upper-case prefix still matches the lower-case words.
        query("CAT");
        assertEquals("Выбор слова", current().getTitle());
        assertEquals("cat,catch,cattle", items());
        Displayable list = current();
        choose(2);
        assertEquals("cattle", current().getTitle());
        assertEquals("крупный рогатый скот", translation());
        press(Dictionary.BACK_CMD);
        // Going back from a translation returns the same list object, not a rebuilt one.
        assertSame(list, current());
        press(Dictionary.BACK_CMD);
        assertSame(d.mainMenu, current());
        assertEquals("cat", d.mainMenu.getString());
    }

    @Test
    public void singleMatchOpensOnlyWhenEqualToQuery() throws Exception {
        // An exact single match opens the translation, while the bare prefix "zeb" still shows a
        // one-entry list.
        query("zebra");
        assertEquals("zebra", current().getTitle());
        assertEquals("зебра", translation());
        press(Dictionary.BACK_CMD);
        query("zeb");
        assertEquals("zebra", items());
    }

    @Test
    public void noMatchAlertsOrListsFollowingWords() throws Exception {
        // A prefix with nothing after it alerts, while "cb" lists the words from "cow" through to
        // the last word.
        query("zz");
        assertEquals("Нет вариантов", ((Alert) current()).getString());
        press(Alert.DISMISS_COMMAND);
        assertSame(d.mainMenu, current());
        query("cb");
        assertTrue(items().startsWith("cow,cup,day,"));
        assertTrue(items().endsWith(",window,zebra"));
    }

    @Test
    public void readsFrontCodedWordsAndUnicodeRuns() {
        // getSelection is called directly here, with no screens involved.
        java.util.Vector v = d.getSelection("ap");
        assertEquals(3, v.size());
        assertEquals("apply", ((Translation) v.elementAt(1)).word);
        assertEquals("применять, прикладывать", ((Translation) v.elementAt(1)).translation);
        assertEquals("april", ((Translation) v.elementAt(2)).word);

        byte[] buf = {9, 9, 3, 0x04, 0x3A, 0x3E, 0x42, 2, 0, ',', ' ', 2, 0x04, 0x3A, 0x3E, 0};
        // Decoding starts at offset 2, and the expected end is 16, the buffer length, just past
        // the last byte.
        assertEquals("кот, ко", Dictionary.getUnicodeString(buf, 2));
        assertEquals(16, Dictionary.getUnicodeStringEnd(buf, 2));

        byte[] longRun = new byte[132];
        // (byte) 128 is stored as -128, so the reader must treat this count as unsigned to get 128
        // characters and an end of 131.
        longRun[0] = (byte) 128;
        java.util.Arrays.fill(longRun, 2, 130, (byte) 'a');
        assertEquals(131, Dictionary.getUnicodeStringEnd(longRun, 0));
        assertEquals(128, Dictionary.getUnicodeString(longRun, 0).length());
    }

    /** Loads the MIDlet's own classes again, with resource streams that give at most 10 bytes a read. */
    static class ShortReads extends URLClassLoader {
        ShortReads() {
            // Searches the MIDlet's code location first, with Dictionary's own loader as parent.
            super(new URL[] {Dictionary.class.getProtectionDomain().getCodeSource().getLocation()},
                  Dictionary.class.getClassLoader());
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Classes that are not at that location, such as JDK and emulator classes, go to the
            // parent. The MIDlet's classes are defined again here, reusing one that is already
            // defined.
            if (findResource(name + ".class") == null) return super.loadClass(name, resolve);
            Class<?> c = findLoadedClass(name);
            return c != null ? c : findClass(name);
        }

        public InputStream getResourceAsStream(String name) {
            // Only bulk reads are capped at 10 bytes, so the MIDlet must loop until its whole
            // resource file is read.
            return new FilterInputStream(super.getResourceAsStream(name)) {
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 10));
                }
            };
        }
    }

    @Test
    public void readsWholeFilesFromStreamsThatReturnLess() throws Exception {
        // This Dictionary comes from another loader, so it cannot be cast to the test's type and
        // is used through reflection.
        Object other = new ShortReads().loadClass("Dictionary").getDeclaredConstructor().newInstance();
        java.util.Vector v = (java.util.Vector) other.getClass().getMethod("getSelection", String.class).invoke(other, "zebra");
        assertEquals(1, v.size());
        // The entry's class also belongs to the other loader, so its field is reached reflectively
        // and made accessible before it is read.
        java.lang.reflect.Field word = v.elementAt(0).getClass().getDeclaredField("word");
        word.setAccessible(true);
        assertEquals("zebra", word.get(v.elementAt(0)));
    }

    @Test
    public void openingTranslationCountsWordOnce() throws Exception {
        open("zebra");
        open("zebra");
        assertEquals(1, d.translatedWords.size());
        assertEquals(2, ((TranslatedWord) d.translatedWords.elementAt(0)).frequency);
        // Record 1 holds the packed form: the frequency byte 2, then the word's bytes.
        assertArrayEquals(new byte[] {2, 'z', 'e', 'b', 'r', 'a'}, d.store.getRecord(1));
    }

    @Test
    public void historyListsByTimeOrFrequency() throws Exception {
        // An empty query with no history stays on the main menu.
        query("");
        assertSame(d.mainMenu, current());
        open("apple");
        open("cow");
        open("cow");
        open("cow");
        open("egg");
        // With history present, an empty query lists the words in the order they were first
        // opened.
        query("");
        assertEquals("История", current().getTitle());
        assertEquals("apple,cow,egg", items());
        press(Dictionary.ORDER_BY_FREQUENCY_CMD);
        // cow, opened three times, moves first, and apple and egg, each opened once, keep their
        // time order.
        assertEquals("cow,apple,egg", items());
        // The sort command offered is the one for the order not currently shown.
        assertEquals("Назад,По времени", commands());
        press(Dictionary.ORDER_BY_TIME_CMD);
        assertEquals("apple,cow,egg", items());
        assertEquals("Назад,По частоте", commands());
        choose(2);
        assertEquals("egg", current().getTitle());
        assertEquals("яйцо", translation());
        press(Dictionary.BACK_CMD);
        press(Dictionary.BACK_CMD);
        assertSame(d.mainMenu, current());
    }

    @Test
    public void historySurvivesRestart() throws Exception {
        open("apple");
        open("cow");
        open("cow");
        // Quitting destroys the instance, and initMIDlet(true) starts a new one that must rebuild
        // the history from the record store.
        press(Dictionary.QUIT_CMD);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Dictionary restarted = (Dictionary) MIDletBridge.getCurrentMIDlet();
        assertNotSame(d, restarted);
        TranslatedWord apple = (TranslatedWord) restarted.translatedWords.elementAt(0);
        TranslatedWord cow = (TranslatedWord) restarted.translatedWords.elementAt(1);
        assertEquals(2, restarted.translatedWords.size());
        assertEquals("apple 1, cow 2", apple.word + " " + apple.frequency + ", " + cow.word + " " + cow.frequency);
    }

    @Test
    public void exitClosesStoreAndDestroysMidlet() throws Exception {
        // The reference is kept because quitting sets the field to null, and a closed store throws
        // RecordStoreNotOpenException.
        RecordStore store = d.store;
        press(Dictionary.QUIT_CMD);
        assertNull(d.store);
        assertNotSame(d, MIDletBridge.getCurrentMIDlet());
        try {
            store.getNumRecords();
            fail("record store still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }

    @Test
    public void frequencyStopsAt255AndSortsFirst() throws Exception {
        open("apple");
        // With 300 additions the count must stop at 255.
        for (int i = 0; i < 300; i++) d.addTranslatedWord("cow");
        assertEquals(255, ((TranslatedWord) d.translatedWords.elementAt(1)).frequency);
        // The stored byte is masked with 0xFF because (byte) 255 reads back as -1.
        assertEquals(255, d.store.getRecord(2)[0] & 0xFF);
        query("");
        press(Dictionary.ORDER_BY_FREQUENCY_CMD);
        // The capped count still sorts cow ahead of apple.
        assertEquals("cow,apple", items());
    }
}
