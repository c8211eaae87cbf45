package ralrarex.android.util;

import java.util.ArrayList;

/** An unsynchronized Vector. */
public class FastVector<T> extends ArrayList<T> {
}
