/*
 * Holds the raw lineup text and the rows parsed from it. setText is the only place either changes,
 * so apps always matches text. Fetching with update, loading with readData and reset all go
 * through it, and getData returns the raw text for saving.
 */
package system.lineup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ralrarex.android.util.StringUtil;

import system.RalrarexService;

/**
 * The house-ad lineup (the maker's other apps) shown at boot. The server sends one app a line:
 * id, title and store URL separated by tabs. The last lineup received is kept in the service save.
 */
public class MyLineup {
	private static MyLineup instance;

	private String text = "";

	/** Rows of {id, title, url}. */
	public String[][] apps = new String[0][];

	public static MyLineup getInstance() {
		if (instance == null) {
			instance = new MyLineup();
		}
		return instance;
	}

	public static void reset() {
		getInstance().setText("");
	}

	/** Fetches the lineup; on a network error the previous one stays. */
	public void update() {
		try {
			setText(new String(RalrarexService.request("lineup/lineup.php"), StandardCharsets.UTF_8));
		} catch (IOException e) {
		}
	}

	public boolean hasLineup() {
		return apps.length > 0;
	}

	public void readData(byte[] data) {
		setText(new String(data, StandardCharsets.UTF_8));
	}

	public byte[] getData() {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private void setText(String text) {
		this.text = text;
		// Blank or whitespace-only text gives zero rows, so hasLineup is false; otherwise each
		// line splits on tabs, e.g. a tab b tab c gives {a, b, c}.
		String[] lines = text.trim().length() == 0 ? new String[0] : StringUtil.split(text.trim(), "\n");
		apps = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			apps[i] = StringUtil.split(lines[i], "\t");
		}
	}
}
