package androidx.core.content;

import android.content.Context;

/**
 * Stand-in for androidx core's ContextCompat, which no registry here serves: the one member the
 * project calls.
 */
public final class ContextCompat {
    private ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id, context.getTheme());
    }
}
