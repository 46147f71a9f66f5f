// Stand-in for the Play services task (not served by any registry here): a task that has already
// completed, so each listener added to it is called at once.
package b.a.b.a.h;

import android.app.Activity;

public class h<T> {
    private final boolean successful;
    private final T result;

    public h(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean e() {
        return successful;
    }

    public T b() {
        return result;
    }

    public h<T> a(Activity activity, c_2<T> listener) {
        listener.a(this);
        return this;
    }

    public h<T> a(e<T> listener) {
        if (successful) listener.a(result);
        return this;
    }
}
