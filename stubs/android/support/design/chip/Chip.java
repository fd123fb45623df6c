// Stand-in for the design library's Chip: the type only, a plain TextView.
package android.support.design.chip;

import android.content.Context;
import android.widget.TextView;

/**
 * A plain TextView here; the library's Chip is a checkable, checkbox-based view.
 */
public class Chip extends TextView {
    public Chip(Context context) {
        super(context);
    }
}
