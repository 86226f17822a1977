/*
 * Downloads one URL by GET, sending any WebView cookies, into saveDir/fileName, and returns a
 * status: 3 on success, -11 when cancelled, and -4 on an HTTP error or exception. The
 * DownloadCallback receives onStart, then onProgress after each read, then onFinish or onError.
 * The cancelled flag is read once before any network work and again before writing each chunk. A
 * cancel found before the start is reported through the PluginManager reached from the listener,
 * not through onError.
 */
package plugin.manager.download;

import android.util.Log;
import android.webkit.CookieManager;

import app.plugin.PluginManager;
import app.plugin.entity.PluginEntity;
import app.plugin.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class DownloadTask implements Callable {

    public String url;
    public String saveDir;
    public String fileName;
    public DownloadCallback listener;

    /**
     * Progress counters; contentLength stays 0 when the response has no Content-Length header.
     */
    public long downloadedBytes;
    public long contentLength;

    public boolean cancelled = false;

    public DownloadTask(String urlStr, String saveDir, String fileName,
                        DownloadCallback cb) {
        this.url = urlStr;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.listener = cb;
    }

    @Override
    public Object call() {
        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile rndFile = null;
        // Reset so that a task called again counts from zero.
        downloadedBytes = 0;
        if (!cancelled) {
            try {
                URL urlObj = new URL(url);
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setRequestMethod("GET");
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                if (cookie != null && !cookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                // 启动网络连接
                conn.connect();
                int code = conn.getResponseCode();
                Log.d("DownloadTask", "code = " + code);
                if (code != HttpURLConnection.HTTP_OK) { // 请求失败
                    if (listener != null) {
                        listener.onError(url, saveDir, fileName, -3);
                    }
                    // The listener is told -3 while the caller gets -4.
                    return -4;
                }
                // Index 0 is skipped because HttpURLConnection uses it for the status line, whose
                // key is null. The first null key after that ends the search with length 0. A
                // malformed length makes parseLong throw, and the catch reports -3.
                for (int i = 1; ; ++i) { // 从一开始获取content长度
                    String key = conn.getHeaderFieldKey(i);
                    if (key == null) {
                        contentLength = 0;
                        break;
                    }
                    if (key.equalsIgnoreCase("Content-Length")) {
                        contentLength = Long.parseLong(conn.getHeaderField(i));
                        break;
                    }
                }
                if (listener != null) {
                    listener.onStart(url, downloadedBytes, contentLength, saveDir,
                            fileName);
                }
                File file = null;
                File saveDirFile = new File(saveDir);

                // The whole directory is deleted and recreated, so any other files in saveDir are
                // lost.
                if (saveDirFile.exists()) { // 先删除后创建
                    FileUtils.deleteFile(saveDirFile);
                }
                saveDirFile.mkdirs();

                String savePath = saveDir + File.separator + fileName;
                file = new File(savePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opened on a file in a freshly recreated directory, so writing starts from an
                // empty file.
                rndFile = new RandomAccessFile(savePath, "rw");
                is = conn.getInputStream();
                // 1 MiB buffer; onProgress fires once per read, whatever size that read returns.
                byte[] buf = new byte[1024 * 1024];
                int read;
                while ((read = is.read(buf)) > 0) {
                    // A cancel seen mid-download deletes the partial file and reports -11.
                    if (cancelled) { // 如果取消则删除下载的临时文件
                        file.delete();
                        if (listener != null) {
                            listener.onError(url, saveDir, fileName, -11);
                        }
                        return -11;
                    }
                    rndFile.write(buf, 0, read);
                    downloadedBytes += read;
                    if (listener != null) {
                        listener.onProgress(url, downloadedBytes, contentLength,
                                saveDir, fileName);
                    }
                }
                if (listener != null) {
                    // With no length header the counted bytes are reported, e.g. 4096 bytes read
                    // gives 4096; otherwise the header value is passed.
                    if (contentLength <= 0) {
                        listener.onFinish(url, downloadedBytes, saveDir, fileName);
                    } else {
                        listener.onFinish(url, contentLength, saveDir, fileName);
                    }
                }
                return 3;
            } catch (Exception e) {
                Log.e("DownloadTask", "error. " + e);
                if (listener != null) {
                    listener.onError(url, saveDir, fileName, -3);
                }
            } finally {
                try {
                    if (rndFile != null) {
                        rndFile.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                }
            }
            // Reached only after an exception, which has already reported -3.
            return -4;
        } else {
            if (listener != null) {
                // 下载前已取消：按url或文件名找到插件并将状态置为-11
                PluginManager manager = ((PluginManager.PluginDownloadListener) listener).getManager();
                // The lookup tries the URL first, then the file name; if neither finds a plugin,
                // nothing is notified.
                PluginEntity entity = manager.findByUrl(url);
                if (entity == null) {
                    entity = manager.findPluginByFileName(fileName);
                    if (entity == null) {
                        return -11;
                    }
                }
                String packageName = entity.packageName;
                // The status is stored on the entity before the listeners and sendStatus are told.
                entity.status = -11;
                manager.notifyListeners(packageName, -11);
                manager.sendStatus(-11, packageName);
            }
            return -11;
        }
    }

}
