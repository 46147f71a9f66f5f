// Stand-in for the Play services task (not served by any registry here): told of a task's success.
package b.a.b.a.h;

public interface e<T> {
    void a(T result);
}
