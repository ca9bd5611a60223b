package f.a.a.a.a.f;

/**
 * Stand-in for the base class of ActionBarController from a library that can't be had: the public
 * hide() and show() run the subclass's f() and h().
 */
public abstract class f_2 {

    protected abstract void f();

    protected abstract void h();

    public void hide() {
        f();
    }

    public void show() {
        h();
    }
}
