// Stand-in for the download library's completion listener (see DownloadManager).
package app.download;

public interface DownloadCallback {
    void onComplete();

    void onError(DownloadError error);
}
