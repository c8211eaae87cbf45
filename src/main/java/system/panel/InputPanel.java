/*
 * Modal text entry built on FepPanel: show opens the panel and returns inputText once it closes.
 * On OK, onComponentEvent checks the text and, if it passes, sets inputText and hides the panel.
 * An invalid entry leaves the panel open and shows a single dialog for the highest-priority
 * problem.
 */
package system.panel;

import ralrarex.android.panel.Button;
import ralrarex.android.panel.Component;
import ralrarex.android.panel.FepPanel;
import ralrarex.android.panel.TextBox;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

public class InputPanel extends FepPanel {

	private Canvas canvas;

	private TextBox textBox;

	private Button okButton;

	public String inputText;

	/**
	 * Compared with the confirmed text; an unchanged entry yields clearText.
	 */
	public String defaultText;

	/**
	 * Returned in place of the entry when it equals defaultText; it is null unless a caller
	 * assigns it.
	 */
	public String clearText;

	/**
	 * Measured by getTextLength, e.g. 20 allows ten full-width characters.
	 */
	private int maxLength;

	private boolean dirty;

	/**
	 * Refused anywhere in an entry, and listed in this order in the error dialog.
	 */
	private char[] invalidChars = { '/', '|', '<', '>' };

	/**
	 * Fills <0> of the empty-input message.
	 */
	private String fieldName = "名字";

	/**
	 * Set only at its declaration, so the appended '\b' is always stripped and callers get the
	 * plain text.
	 */
	private boolean useTrailingMarker = false;

	private String title;

	/** maxLength counts full-width characters as 2. */
	public InputPanel(String title, String text, int maxLength, String label) {
		// The superclass's text box and OK button, kept to read the text and to recognise the OK
		// press.
		this.textBox = super.textBox;
		this.okButton = super.okButton;
		this.title = title;
		this.defaultText = text;
		this.maxLength = maxLength;
		this.fieldName = label;
	}

	public InputPanel(String title, String text) {
		// Uses a limit of 20 and the same label as the field's default.
		this(title, text, 20, "名字");
	}

	public void setLabel(String label) {
		fieldName = label;
	}

	/** Blocks until the entry is confirmed or cancelled; null = cancelled or left as given. */
	public String show(Canvas canvas) throws InterruptedException {
		this.canvas = canvas;
		show(title, defaultText);
		// Key state is cleared before returning, so the game starts again with no keys held.
		canvas.clearKeys();
		return inputText;
	}

	@Override
	public final void onComponentEvent(Component comp, int eventType) {

		// Only event type 1 is handled; the OK button validates the input, and any other component
		// cancels with inputText set to null.
		if (eventType == 1) {
			if (comp == okButton) {
				// Newlines become spaces before any check, so multi-line input is kept on one
				// line.
				String inp = textBox.getText().replace('\n', ' ');
		        // Later checks overwrite earlier ones, so only one dialog shows: empty input
		        // first, then a forbidden character, then excess length.
		        int invalidReason = 0;

				// Checked first, so a later forbidden-character or empty-input result replaces it.
				if (getTextLength(inp) > maxLength) {
		          invalidReason = 1;
				}
				for (int i = 0; i < invalidChars.length; ++i) {
					// The first forbidden character found is enough to reject the entry.
					if (inp.indexOf(invalidChars[i]) != -1) {
	                  invalidReason = 2;
						break;
					}
				}
				if (inp.length() == 0) {
		          invalidReason = 3;
				}
				if (invalidReason == 0) {
					inputText = inp;

					// Entering the default text yields clearText; any other text gets a trailing
					// '\b', removed again when useTrailingMarker is false.
					if (inputText.equals(defaultText)) {
						inputText = clearText;
					}
					else {
						inputText += '\b';
					}
					if (!useTrailingMarker && inputText.endsWith("\b")) {
						inputText = inputText.substring(0, inputText.length() - 1);
					}
					// Hidden only on success; a failed check returns with the panel still open.
					FepPanel.Display.hide();
					dirty = true;
				}
				else {
		          if(invalidReason == 1) {
			          // For example, maxLength 20 is shown as 10 in Japanese.
			          int len = maxLength;
			          // full-width characters count twice
			          if (ralrarex.android.util.Language.isJapanese()) {
				          len /= 2;
			          }
			          Dialog dlg = new Dialog(1, "文字");
			          dlg.setMessage(StringUtil.format(ralrarex.android.util.Language.translate("全角<0>文字以内"), String.valueOf(len)));
			          dlg.show();
		          }
		          else if(invalidReason == 2) {
						Dialog dlg = new Dialog(1, "文字");
			          String cs = "";
					// Lists the forbidden characters separated by spaces, giving "/ | < >".
					for (int i = 0; i < invalidChars.length; ++i) {
						if (cs.length() > 0) {
					                cs += " ";
					            }
			              cs += invalidChars[i];
					        }
			          dlg.setMessage(StringUtil.format(ralrarex.android.util.Language.translate("因为系统原因 <0> 无法使用"), cs));
					dlg.show();
		          }
		          else if(invalidReason == 3) {
						Dialog dlg = new Dialog(1, "文字");
			          dlg.setMessage(StringUtil.format(ralrarex.android.util.Language.translate("请输入<0>"), fieldName));
					dlg.show();
		          }
				}
			}
			else {
				inputText = null;

				FepPanel.Display.hide();
				dirty = true;
			}
		}
	}

}
