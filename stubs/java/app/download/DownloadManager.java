// Stand-in for the download library (not served by the registries here): a real HTTP download of
// a URL to dir/file on a thread of its own, with the timeouts given to loader.Loader, progress
// reports, cancel by id, and every callback on the main thread.
package app.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import loader.Loader;

public final class DownloadManager {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<Integer, Request> running = new ConcurrentHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private DownloadManager() {
    }

    public static Builder newRequest(String url, String dir, String file) {
        return new Builder(url, new File(dir, file));
    }

    public static void cancel(int id) {
        Request request = running.get(id);
        if (request != null) request.cancelled = true;
    }

    public interface OnCancel {
        void onCancel();
    }

    public interface OnProgress {
        void onProgress(DownloadProgress progress);
    }

    public static final class Builder {
        private final String url;
        private final File target;

        Builder(String url, File target) {
            this.url = url;
            this.target = target;
        }

        public Request build() {
            return new Request(url, target);
        }
    }

    public static final class Request {
        private final String url;
        private final File target;
        private OnCancel onCancel = () -> { };
        private OnProgress onProgress = progress -> { };
        private volatile boolean cancelled;

        Request(String url, File target) {
            this.url = url;
            this.target = target;
        }

        public Request onCancel(OnCancel listener) {
            onCancel = listener;
            return this;
        }

        public Request onProgress(OnProgress listener) {
            onProgress = listener;
            return this;
        }

        /** Starts the download and returns its id. */
        public int setListener(DownloadCallback callback) {
            int id = nextId.getAndIncrement();
            running.put(id, this);
            new Thread(() -> {
                try {
                    run();
                    main.post(cancelled ? onCancel::onCancel : callback::onComplete);
                } catch (Exception e) {
                    main.post(cancelled ? onCancel::onCancel : () -> callback.onError(new DownloadError()));
                } finally {
                    running.remove(id);
                }
            }, "download-" + id).start();
            return id;
        }

        private void run() throws Exception {
            if (!Loader.enabled()) throw new IllegalStateException("downloads are disabled");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(Loader.connectTimeout());
            connection.setReadTimeout(Loader.readTimeout());
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IllegalStateException("HTTP " + connection.getResponseCode());
                long total = connection.getContentLengthLong();
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    int n;
                    while (!cancelled && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        current += n;
                        DownloadProgress progress = new DownloadProgress(current, total);
                        main.post(() -> onProgress.onProgress(progress));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
