// Stand-in for the download library's entry point (the library is not served by the registries
// here): keeps the configuration that app.download.DownloadManager downloads with.
package loader;

import android.content.Context;

public final class Loader {
    private static LoaderConfig config = LoaderConfig.builder().build();

    private Loader() {
    }

    public static void init(Context context, LoaderConfig loaderConfig) {
        config = loaderConfig;
    }

    public static boolean enabled() {
        return config.enabled;
    }

    public static int connectTimeout() {
        return config.connectTimeout;
    }

    public static int readTimeout() {
        return config.readTimeout;
    }
}
