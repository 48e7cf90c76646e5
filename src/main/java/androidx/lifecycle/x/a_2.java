package androidx.lifecycle.x;

public final class a_2 {
    /**
     * Kept as a single static final int set once in the static block.
     */
    public static final int a;

    static {
        a = 2131231442;
    }
}
