package tv.justin;

public final class BuildConfig {
}
