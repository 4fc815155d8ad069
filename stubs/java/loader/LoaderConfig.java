// Stand-in for the download library's configuration (the library is not served by the registries
// here): whether downloads run and the connect and read timeouts, in milliseconds.
package loader;

public final class LoaderConfig {
    final boolean enabled;
    final int connectTimeout;
    final int readTimeout;

    private LoaderConfig(Builder builder) {
        enabled = builder.enabled;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean enabled = true;
        private int connectTimeout = 30000;
        private int readTimeout = 30000;

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder connectTimeout(int millis) {
            connectTimeout = millis;
            return this;
        }

        public Builder readTimeout(int millis) {
            readTimeout = millis;
            return this;
        }

        public LoaderConfig build() {
            return new LoaderConfig(this);
        }
    }
}
