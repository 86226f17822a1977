/*
 * Receives download lifecycle notifications. Start and progress carry the bytes downloaded and the
 * total size, finish carries the completed size, and error carries a message and status.
 */
package plugin.manager.download;

/**
 * 下载过程回调
 */
public interface DownloadCallback {

    void onStart(String downloadUrl, long downloadSize, long totalSize, String saveDir, String saveFileName);

    void onProgress(String downloadUrl, long downloadSize, long totalSize, String saveDir, String saveFileName);

    void onFinish(String downloadUrl, long completedSize, String saveDir, String saveFileName);

    void onError(String downloadUrl, String responseMessage, String saveDir, int status);
}
