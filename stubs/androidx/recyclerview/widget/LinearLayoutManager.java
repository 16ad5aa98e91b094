// Stand-in for AndroidX's LinearLayoutManager (see RecyclerView): items one under another.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
        super(RecyclerView.VERTICAL);
    }
}
