// Stand-in for the download library's progress report (see DownloadManager).
package app.download;

public final class DownloadProgress {
    public final long currentBytes;
    public final long totalBytes;

    DownloadProgress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
