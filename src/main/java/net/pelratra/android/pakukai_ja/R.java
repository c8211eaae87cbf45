package net.pelratra.android.pakukai_ja;


public final class R {
    public static final class attr {
    }
    public static final class drawable {
    }
    public static final class integer {
    }
    public static final class layout {
    }
    public static final class raw {
    }
    public static final class string {
    }
}
