// Stand-in for the design library's ChipGroup: the type only, a plain ViewGroup.
package android.support.design.chip;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A FrameLayout here stacks its children; the library's ChipGroup lays them out in rows.
 */
public class ChipGroup extends FrameLayout {
    public ChipGroup(Context context) {
        super(context);
    }
}
