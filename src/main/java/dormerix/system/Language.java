/*
 * Gives texts by language and key, reading each language's resource only when it is first asked
 * for and keeping its table in an instance Hashtable. get hands the path to read, which splits the
 * UTF-8 stream into lines and keeps those with a non-empty key before the first '='.
 */
package dormerix.system;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * @brief Class <CODE>Language</CODE> gives the game's texts, read from /texts/&lt;language&gt;.txt:
 * UTF-8, a KEY=text a line.
 */
public final class Language {

	/** Language in use */
	public static int current = 0;

	/** Texts of each language read so far, by language */
	private final Hashtable languages = new Hashtable();

	/** Returns the text of key in a language, or null when it has none. */
	public String get(final int language, final String key) {
		final Integer id = new Integer(language);
		Hashtable texts = (Hashtable) languages.get(id);
		if (texts == null) {
			// A resource that fails to open or read still gives an empty table, and that table is
			// cached, so the read is never tried again.
			texts = read("/texts/" + language + ".txt");
			languages.put(id, texts);
		}
		return (String) texts.get(key);
	}

	/** Reads the KEY=text lines of a resource; none when it can't be read. */
	private static Hashtable read(final String path) {
		final Hashtable texts = new Hashtable();
		try {
			final Reader reader = new InputStreamReader(Language.class.getResourceAsStream(path), "UTF-8");
			final StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				// The -1 branch also stores a last line that has no newline.
				if (c == '\n' || c == -1) {
					final String text = line.toString();
					final int equals = text.indexOf('=');
					// Lines with no '=' or with an empty key are skipped, and a text may itself
					// hold '=' since only the first one splits.
					if (equals > 0) {
						texts.put(text.substring(0, equals), text.substring(equals + 1));
					}
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (Exception e) {
		}
		return texts;
	}
}
