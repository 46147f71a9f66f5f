// Stand-in for the Play services task (not served by any registry here): told when a task completes.
package b.a.b.a.h;

public interface c_2<T> {
    void a(h<T> task);
}
