// Stand-in for androidx.databinding (not served): a binding holds the bound variables and applies them to
// its views on the main thread after the current work (such as onCreate) returns, as data binding does.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {
    private final View root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pending;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public abstract boolean setVariable(int variableId, Object value);

    // only LiveData variables follow the owner; plain variables, as here, need nothing from it
    public void setLifecycleOwner(LifecycleOwner owner) {
    }

    protected abstract void executeBindings();

    protected void requestRebind() {
        if (pending) return;
        pending = true;
        // Runs on the next main-looper message here; data binding waits for the next frame through
        // Choreographer instead.
        handler.post(() -> {
            pending = false;
            executeBindings();
        });
    }
}
