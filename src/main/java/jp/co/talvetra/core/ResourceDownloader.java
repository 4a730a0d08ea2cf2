/*
 * Downloads a JSON list of resources, then each listed file, into the app's files directory. New
 * files are encrypted with DesCipher into the res directory, and progress is reported through a
 * ProgressTracker. startDownload drives the run: downloadFile fetches the list into tmp, loadList
 * fills entries with id-to-(type, url) pairs, and the loop replaces each url with a local path. A
 * file already in res is reused instead of fetched when its size equals the server length padded
 * to a multiple of 8. The entries map is the shared state that getEntries hands out after the run.
 */
package jp.co.talvetra.core;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.talvetra.api.MapCallback;
import jp.co.talvetra.data.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResourceDownloader {

    private String listUrl = "";
    private String tempDir = "";
    private String resourceDir = "";
    private String cryptoKey = "";
    private String listFile = "";
    /**
     * Maps id strings to Pair(Integer type, String); the second value is a url after loadList and
     * a local path once startDownload has handled that entry.
     */
    private Map entries = null;
    private ProgressTracker progress = null;

    /**
     * Creates tmp and res under the activity's files directory when they are absent, before any
     * download writes there.
     */
    public ResourceDownloader(final String listUrl,final String key,
                              final Activity activity,final MapCallback callback) {
        this.listUrl = listUrl;
        this.entries = new HashMap<>();
        this.tempDir = activity.getFilesDir() + "/tmp";
        this.resourceDir = activity.getFilesDir() + "/res";
        this.cryptoKey = key;
        File file = new File(this.tempDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(this.resourceDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        this.progress = new ProgressTracker(callback);
    }

    /**
     * Returns the local path of the file, or null on any failure; hasProgress decides whether byte
     * counts go to the tracker.
     */
    private String downloadFile(final String urlStr,final String targetDir,
                                final boolean hasProgress) {
        String filePath = null;
        try {
            final String filename = urlStr.substring(urlStr.lastIndexOf('/') + 1);
            // The name must resolve directly inside both targetDir and resourceDir, so "..", names
            // with slashes and empty names are refused before any path is built.
            if (!isDirectChild(targetDir, filename) || !isDirectChild(this.resourceDir, filename)) {
                throw new IOException("Invalid file name: " + filename);
            }
            filePath = new StringBuilder(String.valueOf(targetDir)).append("/").append(filename).toString();
            final URL url = new URL(urlStr);
            final URLConnection conn = url.openConnection();
            conn.connect();
            final int lenghtOfFile = conn.getContentLength();
            final File downloaded = new File(new StringBuilder(this.resourceDir).append("/").append(filename).toString());
            // Encrypted copies are padded to the next multiple of 8, always adding 1 to 8 bytes:
            // 100 bytes needs padding 4, so the expected size is 104, and 96 bytes needs padding
            // 8, also giving 104.
            int paddingLength = 8 - lenghtOfFile % 8;
            // On a match, the file is reported as fully done and its res path is returned without
            // reading the body.
            if(downloaded.exists() && lenghtOfFile + paddingLength == downloaded.length()) {
                if (hasProgress) {
                    this.progress.setTotalBytes(lenghtOfFile);
                    this.progress.setCurrentBytes(lenghtOfFile);
                    this.progress.report();
                }
                filePath = new StringBuilder(this.resourceDir).append("/").append(filename).toString();
                return  filePath;
            }
            if (hasProgress) {
                this.progress.setTotalBytes(lenghtOfFile);
                this.progress.report();
            }
            // Streams the body in 1 KB chunks into targetDir and reports the running total after
            // each chunk; the int cast keeps counts correct only below 2 GB.
            try (final InputStream input = new BufferedInputStream(url.openStream());
                 final OutputStream output = new FileOutputStream(filePath)) {
                final byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (hasProgress) {
                        this.progress.setCurrentBytes((int) total);
                        this.progress.report();
                    }
                    output.write(data, 0, count);
                }
                output.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            filePath = null;
        }
        return filePath;
    }

    /**
     * Compares canonical paths, so links and ".." are resolved first; for example "x/y" has parent
     * base/x and returns false.
     */
    private static boolean isDirectChild(final String dir, final String name) throws IOException {
        if (name.isEmpty()) {
            return false;
        }
        final File base = new File(dir).getCanonicalFile();
        final File target = new File(base, name).getCanonicalFile();
        return base.equals(target.getParentFile());
    }

    /**
     * Applies the same padded-size rule as downloadFile to the res file named by fileId.
     */
    private boolean isFileComplete(String fileId, int fileSize) {
        File file = new File(new StringBuilder(this.resourceDir).append("/").append(fileId).toString());
        int paddingLength = 8 - fileSize % 8;
        if(file.exists() && fileSize + paddingLength == file.length()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Encrypts srcFile into dstFile with a DesCipher keyed by cryptoKey and returns false if the
     * cipher or either stream fails; try-with-resources closes both streams either way.
     */
    private boolean encryptFile(final String srcFile,final String dstFile) {
        boolean flag = false;
        try {
            DesCipher cipher = new DesCipher(this.cryptoKey);
            try (FileInputStream in = new FileInputStream(srcFile);
                 FileOutputStream out = new FileOutputStream(dstFile)) {
                cipher.encryptStream(in,out);
            }
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Treats every second value as a file path, so it fits after startDownload has replaced the
     * urls.
     */
    private void clearEntries() {
        final Set<String> keySet = this.entries.keySet();
        final Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            final String uid = iter.next();
            final File targetFile = new File((String) ((Pair) this.entries.get(uid)).getSecond());
            targetFile.delete();
        }
        this.entries.clear();
    }

    /**
     * Joins the list file into one string without line breaks, then expects a JSON array of
     * objects with string fields type, id and url.
     */
    private boolean loadList() {
        String jsonStr = "";
        try (final BufferedReader reader = new BufferedReader(new FileReader(this.listFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                jsonStr = new StringBuilder(jsonStr).append(line).toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            final JSONArray itemArray = new JSONArray(jsonStr);
            for (int i = 0; i < itemArray.length(); ++i) {
                final JSONObject itemObj = itemArray.getJSONObject(i);
                final int fileType = Integer.parseInt(itemObj.getString("type"));
                final String fileUrl = itemObj.getString("url");
                final Pair fileInfo = new Pair(fileType,fileUrl);
                final String fileId = itemObj.getString("id");
                // A repeated id keeps the last item, so the file total counts distinct ids.
                this.entries.put(fileId,fileInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // Resets the tracker with the entry count; three items report 0 of 3.
        this.progress.setTotalFiles(this.entries.size());
        this.progress.report();
        return true;
    }

    private void describeEntries() {
        final Set<String> keySet = this.entries.keySet();
        final Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            final String uid = iter.next();
            final String demoStr = new StringBuilder(uid).append(" : ").append(((Pair) this.entries.get(uid)).getFirst()).append(" > ").append((String) ((Pair) this.entries.get(uid)).getSecond()).toString();
        }
    }

    /**
     * Returns false at the first failed list fetch, list parse, file download or encryption;
     * entries handled before that already hold local paths.
     */
    final public boolean startDownload() {
        // The list goes to tmp without byte progress, and its path is kept for loadList and
        // deleted only after every file succeeds.
        this.listFile = this.downloadFile(this.listUrl, this.tempDir, false);
        if (this.listFile == null) {
            return false;
        }
        final boolean loadResult = this.loadList();
        if (!loadResult) {
            return false;
        }
        final Set<String> keySet = this.entries.keySet();
        final Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            this.progress.advanceFile();
            this.progress.report();
            final String uid = iter.next();
            final int fileType = (Integer) ((Pair) this.entries.get(uid)).getFirst();
            String srcFile = this.downloadFile((String) ((Pair) this.entries.get(uid)).getSecond(), this.tempDir, true);
            if (srcFile == null) {
                return false;
            }
            // A parent of res means downloadFile reused an encrypted copy, so that path is stored
            // as it is; otherwise the plain tmp file is encrypted into res and then removed.
            final String srcDir = new File(srcFile).getParent();
            if (srcDir.equals(this.resourceDir)) {
                final Pair entryValue = new Pair(fileType, srcFile);
                // Replacing the value of an existing key does not structurally change a HashMap,
                // so the keySet iterator stays valid.
                this.entries.put(uid, entryValue);
            } else {
                final String fileName = new File(srcFile).getName();
                final String dstFile = new StringBuilder(this.resourceDir).append("/").append(fileName).toString();
                final boolean encResult = this.encryptFile(srcFile, dstFile);
                if (!encResult) {
                    return  false;
                }
                new File(srcFile).delete();
                final Pair entryValue = new Pair(fileType, dstFile);
                this.entries.put(uid, entryValue);
            }
        }
        new File(this.listFile).delete();
        return true;
    }

    /**
     * Returns the live map itself, which holds id-to-(type, path) pairs after a successful run.
     */
    final public Map getEntries() {
        return this.entries;
    }
}
