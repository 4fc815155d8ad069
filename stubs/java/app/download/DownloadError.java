// Stand-in for the download library's error report (see DownloadManager).
package app.download;

public final class DownloadError {
}
