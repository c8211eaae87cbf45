package ralrarex.android.panel;

/** A button of a FepPanel. */
public class Button extends Component {
}
