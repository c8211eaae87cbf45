package net.pelratra.android.pakukai_ja;


public final class BuildConfig {
}
