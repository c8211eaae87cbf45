/*
 * Holds the entered text, written by FepPanel's dialog and read through getText.
 */
package ralrarex.android.panel;

/** The text field of a FepPanel. */
public class TextBox extends Component {

  String text = "";

  public String getText() {
    return text;
  }
}
