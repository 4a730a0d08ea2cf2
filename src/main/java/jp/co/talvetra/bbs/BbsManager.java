/*
 * Drives the board screen. Each load method builds a REST URL from the configured server URL and
 * starts an HttpRequestTask whose callback writes results into the WebView through javascript:
 * calls. The create methods check for empty input first and show an error dialog instead of
 * sending. The delete methods send only after the user confirms in a dialog. Callbacks reach the
 * page through the package-private webView field, so the manager must be built with the page's
 * WebView before any request starts.
 */
package jp.co.talvetra.bbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.talvetra.api.HttpRequestTask;
import jp.co.talvetra.core.AppState;

public final class BbsManager {

    /**
     * Package-private so the callbacks in this package can call loadUrl on it directly.
     */
    WebView webView;
    private Activity activity;

    public BbsManager(final Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * URL-encodes message as UTF-8 form data, so "a b&c" becomes "a+b%26c". If the encoding is
     * rejected, the exception is dropped and an empty string is returned.
     */
    public final String EncodeMessage(String message) {
        try {
            return URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.toString();
        }
        return "";
    }

    /**
     * Requests the same URL as loadBbsThreadPage but passes bbsId to LatestThreadsCallback, so
     * only a summary of the first three threads goes into that board's item.
     */
    public final void loadBbsLatest3Thread(final int bbsId) {
        String url = String.valueOf(AppState.settings.getServerUrl()) + "/api/rest/bbs/" + bbsId + "/@all";
        new HttpRequestTask(url, "GET", "", new LatestThreadsCallback(this,
                bbsId)).execute();
    }

    public final void loadBbsPage() {
        String url = String.valueOf(AppState.settings.getServerUrl()) + "/api/rest/bbs/@all";
        new HttpRequestTask(url, "GET", "", new BbsListCallback(this))
                .execute();
    }

    public final void loadBbsThreadPage(int bbsId) {
        String url = String.valueOf(AppState.settings.getServerUrl()) + "/api/rest/bbs/" + bbsId + "/@all";
        new HttpRequestTask(url, "GET", "", new ThreadPageCallback(this))
                .execute();
    }

    /**
     * The title is checked before the comment, so when both are empty only the title error
     * appears. A null title or comment throws NullPointerException from equals.
     */
    public final void createBbsThread(int bbsId, String readTitle,
            String readComment) {
        if (readTitle.equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setCancelable(false);
            alert.setTitle("エラー");
            alert.setMessage("タイトルを入力してください");
            alert.setPositiveButton("確認", new EmptyTitleDialogListener(this));
            alert.show();
            // No request will run in this branch, so the loader is hidden here, posted to the UI
            // thread.
            activity.runOnUiThread(new HideLoadingAfterTitleError(this));
        } else {
            if (readComment.equals("")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        this.activity);
                alert.setCancelable(false);
                alert.setTitle("エラー");
                alert.setMessage("コメントを入力してください");
                alert.setPositiveButton("確認", new DismissClickListener(this));
                alert.show();
                // Same reason as the title case: nothing else would hide the loader.
                activity.runOnUiThread(new HideLoadingTask(this));
            } else {
                // Both values are URL-encoded, so an & or = typed by the user cannot split the
                // form fields.
                String body = "title=" + EncodeMessage(readTitle) + "&comment="
                        + EncodeMessage(readComment);
                String url = String.valueOf(AppState.settings.getServerUrl()) +
                        "/api/rest/bbs/" + bbsId + "/create/@thread";
                new HttpRequestTask(url, "POST", body,
                        new CreateThreadCallback(this)).execute();
            }
        }
    }

    public final void createBbsComment(int bbsId, int threadId,
            String readComment) {
        if (readComment.equals("")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setCancelable(false);
            alert.setTitle("エラー");
            alert.setMessage("コメントを入力してください");
            alert.setPositiveButton("確認",
                    new EmptyCommentDialogListener(this));
            alert.show();
            activity.runOnUiThread(new HideLoadingAfterCommentError(this));
        } else {
            String body = "comment=" + EncodeMessage(readComment);
            String url = String.valueOf(AppState.settings.getServerUrl()) +
                    "/api/rest/bbs/" + bbsId + "/create/" + threadId + "/@comment";
            new HttpRequestTask(url, "POST", body,
                    new CreateCommentResultCallback(this)).execute();
        }
    }

    public final void exitBbs() {
        // Closes the hosting activity, which ends the board screen.
        activity.finish();
    }

    /**
     * Only shows the confirmation dialog. DeleteThreadConfirmListener sends the request when the
     * delete button is pressed, and cancel sends nothing.
     */
    public final void deleteBbsThread(final int bbsId, final int threadId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
        alert.setTitle("スレッド削除");
        alert.setMessage("スレッドを削除しますか");
        alert.setPositiveButton("削除", new DeleteThreadConfirmListener(this, bbsId,
                threadId));
        alert.setNegativeButton("キャンセル", new CancelDeleteThreadListener(this));
        alert.show();
    }

    /**
     * Like deleteBbsThread, but it carries the comment id through to DeleteCommentConfirmListener.
     */
    public final void deleteBbsComment(final int bbsId, final int threadId,
            final int commentId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
        alert.setTitle("コメント削除");
        alert.setMessage("コメントを削除しますか");
        alert.setPositiveButton("削除", new DeleteCommentConfirmListener(this, bbsId, threadId,
                commentId));
        alert.setNegativeButton("キャンセル", new CancelDeleteCommentListener(this));
        alert.show();
    }

    public final void loadBbsCommentPage(int bbsId, int threadId) {
        String domainName = String.valueOf(AppState.settings.getServerUrl());
        // With bbsId 3 and threadId 7, the path is /api/rest/bbs/3/7/@all.
        String path = "/api/rest/bbs/" + bbsId + "/" + threadId + "/@all";
        new HttpRequestTask(domainName + path, "GET", "",
                new CommentPageCallback(this)).execute();
    }
}
