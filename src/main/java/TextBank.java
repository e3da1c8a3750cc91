/**
 * The game's text in the chosen language, held in three banks (0 the game's own text, 1 the "more
 * games" text, 2 the points shop). Each bank is read from a plain UTF-8 resource named prefix +
 * language + ".txt" (for example /text_global_eng.txt), one record per line written as id=text.
 * Text may carry the layoutText markup: \ line break, \\ paragraph, } right-aligned tail.
 */
import java.util.Hashtable;

public class TextBank {
    /**
     * A null prefixes entry means the bank has never been loaded, so setLanguage skips it.
     */
    private gs60sol4 midlet;
    private String language;
    private String[] prefixes = new String[3];
    private Hashtable[] banks = new Hashtable[3];

    public void init(gs60sol4 midlet) {
        this.midlet = midlet;
    }

    /**
     * Sets the language code ("eng", "spa", "fra", "ger") and reads every bank already loaded again
     * in that language, so the next getText returns the new text.
     */
    public void setLanguage(String language) {
        this.language = language;

        for (int bank = 0; bank < this.banks.length; ++bank) {
            if (this.prefixes[bank] != null) {
                this.read(bank);
            }
        }
    }

    /**
     * The text resources are plain text, so a bank has no code table to load: nothing to do.
     */
    public void loadBundle(int bank, String prefix) {
    }

    /**
     * Reads the resource prefix + language + ".txt" into the bank. The table number names the code
     * table of a coded resource; plain text needs none.
     */
    public void loadVariant(int bank, int table, String prefix) {
        this.prefixes[bank] = prefix;
        this.read(bank);
    }

    public void appendText(StringBuffer buffer, int bank, int id) {
        buffer.append(this.getText(bank, id));
    }

    /**
     * Returns text id of the bank; an id the bank has no line for gives "".
     */
    public String getText(int bank, int id) {
        // The bank must be 0, 1 or 2. Any other value throws when the array is indexed.
        Hashtable records = this.banks[bank];
        String text = null;
        if (records != null) {
            text = (String)records.get(new Integer(id));
        }

        if (text == null) {
            return "";
        }

        return text;
    }

    public int textLength(int bank, int id) {
        return this.getText(bank, id).length();
    }

    private void read(int bank) {
        byte[] data = this.midlet.loadResource(this.prefixes[bank] + this.language + ".txt", 0);
        String text = "";

        // An exception here, such as from null data, leaves text empty. The bank then holds no
        // records, and getText returns "" for every id.
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
        }

        Hashtable records = new Hashtable();
        int length = text.length();
        int start = 0;

        while (start < length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }

            int lineEnd = end;
            // A trailing carriage return is dropped, so files with CRLF line ends read the same as
            // files with LF.
            if (lineEnd > start && text.charAt(lineEnd - 1) == '\r') {
                --lineEnd;
            }

            int id = 0;
            int pos = start;
            while (pos < lineEnd && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                id = id * 10 + (text.charAt(pos) - '0');
                ++pos;
            }

            // A line counts only as digits, '=' and the text; anything else (a blank line) is skipped.
            if (pos > start && pos < lineEnd && text.charAt(pos) == '=') {
                // Everything after the first '=' is kept, including any further '=' signs. A
                // repeated id overwrites the earlier one, so the last line wins.
                records.put(new Integer(id), text.substring(pos + 1, lineEnd));
            }

            start = end + 1;
        }

        // The bank is replaced as a whole, so a language change drops every record from the
        // previous language.
        this.banks[bank] = records;
    }
}
