package ralrarex.android.panel;

/** A part of a FepPanel that fires onComponentEvent. */
public class Component {
}
