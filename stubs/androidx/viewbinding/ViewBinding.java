// Stand-in for androidx.viewbinding (no registry here serves it): the one interface that the
// tooltip library's generated view bindings implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
