/*
 * Shows a WebView with JavaScript enabled and offers to download videos it loads. For every
 * request, a URL whose host contains "scontent" or whose path contains ".mp4", and whose path also
 * contains "video", gets an empty response so the WebView does not fetch it. A dialog is then
 * posted to the UI thread, and its Download button passes the URI to addDownload on the static
 * MainActivity.activity. Up to Jelly Bean, a full-screen video's URI is also read through
 * reflection for the same dialog. Page history goes into the saved state, and forward and backward
 * step through it for the host's menu.
 */
package com.downloader.internet.downloader.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

public class FragmentBrowser extends Fragment {

    /**
     * Null until the first onCreateView, and replaced with a new WebView each time the view is
     * created again.
     */
    private WebView wv;
    /**
     * Created with the fragment on the UI thread, so posted dialogs run there, while the intercept
     * callbacks run on a WebView background thread.
     */
    private Handler handler = new Handler();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        wv = (WebView) rootView.findViewById(R.id.wv);

        // Before Lollipop only the String form of shouldInterceptRequest exists; from Lollipop the
        // WebResourceRequest form is used, with the same matching rules.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    final Uri uri = Uri.parse(url);
                    if (uri != null) {
                        String host = uri.getHost();
                        // Substring tests: host video.scontent.example with path /v/clip.mp4
                        // passes both checks, the same host with /images/a.jpg fails the "video"
                        // path test and loads normally, and host cdn.example with /video/a.mp4
                        // passes through its path alone.
                        if (host != null && (host.contains("scontent") || (uri.getPath() != null && uri.getPath().contains(".mp4")))) {
                            String path = uri.getPath();
                            if (path != null && path.contains("video")) {
                                // Posted because this callback runs off the UI thread, where the
                                // dialog cannot be built; each matching request posts its own
                                // dialog.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        AlertDialog.Builder downloadAskBuilder = new AlertDialog.Builder(MainActivity.activity);
                                        downloadAskBuilder.setTitle(R.string.ask_download);
                                        downloadAskBuilder.setMessage(R.string.want_download);
                                        downloadAskBuilder.setPositiveButton(R.string.download,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        MainActivity.activity.addDownload(uri);
                                                    }
                                                });
                                        downloadAskBuilder.setNegativeButton(android.R.string.cancel, null);
                                        AlertDialog downloadAsk = downloadAskBuilder.create();
                                        downloadAsk.show();
                                    }
                                });
                                // Returning a response instead of null keeps the WebView from
                                // loading this URL from the network.
                                return new WebResourceResponse("", "", null);
                            }
                        }
                    }
                    // The default returns null, letting the WebView load the URL normally.
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // getView is null once the fragment's view is gone, so a late callback does
                    // nothing.
                    View views = getView();
                    if (views != null) {
                        views.findViewById(R.id.pb_webview).setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            wv.setWebViewClient(new WebViewClient() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // request.getUrl already gives a Uri, so no parsing is needed; the checks
                    // below match the older branch.
                    final Uri uri = request.getUrl();
                    if (uri != null) {
                        String host = uri.getHost();
                        if (host != null && (host.contains("scontent") || (uri.getPath() != null && uri.getPath().contains(".mp4")))) {
                            String path = uri.getPath();
                            if (path != null && path.contains("video")) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        AlertDialog.Builder downloadAskBuilder = new AlertDialog.Builder(MainActivity.activity);
                                        downloadAskBuilder.setTitle(R.string.ask_download);
                                        downloadAskBuilder.setMessage(R.string.want_download);
                                        downloadAskBuilder.setPositiveButton(R.string.download,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        MainActivity.activity.addDownload(uri);
                                                    }
                                                });
                                        downloadAskBuilder.setNegativeButton(android.R.string.cancel, null);
                                        AlertDialog downloadAsk = downloadAskBuilder.create();
                                        downloadAsk.show();
                                    }
                                });
                                return new WebResourceResponse("", "", null);
                            }
                        }
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    View views = getView();
                    if (views != null) {
                        views.findViewById(R.id.pb_webview).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        wv.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                View views = getView();
                if (views != null) {
                    ProgressBar pb = (ProgressBar) views.findViewById(R.id.pb_webview);
                    // At 100 the bar is hidden, and onPageStarted shows it again for the next
                    // page.
                    if (progress == 100) {
                        pb.setVisibility(View.GONE);
                    } else {
                        pb.setProgress(progress);
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // Newer versions get the default full-screen handling; up to Jelly Bean the
                // framework's full-screen video view is inspected by reflection instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    if (view instanceof FrameLayout) {


                        try {
                            // Older WebViews keep the video URI in private fields of the full-screen video view
                            FrameLayout frame = (FrameLayout) view;
                            // this$0 is the synthetic field of the inner surface view that refers
                            // to its outer full-screen object; mUri and mPlayer are looked up on
                            // that object's superclass.
                            Field outerField = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView").getDeclaredField("this$0");
                            outerField.setAccessible(true);
                            Field uriField = outerField.getType().getSuperclass().getDeclaredField("mUri");
                            uriField.setAccessible(true);
                            Field playerField = outerField.getType().getSuperclass().getDeclaredField("mPlayer");
                            playerField.setAccessible(true);

                            // If the focused child is null or not the surface view, get throws,
                            // the catch below takes it, and no dialog appears.
                            Object videoView = outerField.get(frame.getFocusedChild());
                            if (videoView != null) {
                                Object videoUriValue = uriField.get(videoView);
                                if (videoUriValue != null) {
                                    Object player = playerField.get(videoView);
                                    // The dialog is offered only when both a URI and a player are
                                    // set.
                                    if (player != null) {

                                        final Uri videoUri = (Uri) videoUriValue;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder downloadAskBuilder = new AlertDialog.Builder(MainActivity.activity);
                                                downloadAskBuilder.setTitle(R.string.ask_download);
                                                downloadAskBuilder.setMessage(R.string.want_download);
                                                downloadAskBuilder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        MainActivity.activity.addDownload(videoUri);
                                                    }
                                                });
                                                downloadAskBuilder.setNegativeButton(android.R.string.cancel, null);
                                                AlertDialog downloadAsk = downloadAskBuilder.create();
                                                downloadAsk.show();
                                            }
                                        });
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // A missing class or field on a device ends up here; the trace is
                            // printed and no dialog is shown.
                            e.printStackTrace();
                        }
                    }
                } else {
                    super.onShowCustomView(view, callback);
                }
            }


        });
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // A rebuilt view gets back the history saved by onSaveInstanceState; a fresh one loads the
        // start page.
        if (savedInstanceState != null) {
            wv.restoreState(savedInstanceState);
        } else {
            wv.loadUrl("http://www.facebook.com");
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // For a retained fragment onDestroy is not called on configuration changes, so the WebView
        // is released only when the fragment itself ends.
        wv.destroy();
        super.onDestroy();
    }


    public void forward() {
        // A browser not shown since the activity was recreated has no WebView yet.
        if (wv != null && wv.canGoForward()) {
            wv.goForward();
        }
    }

    public void backward() {
        // Same null guard as forward.
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
        }
    }

    private Bundle rootSave;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // wv is used without a check, so this relies on onCreateView having run.
        wv.saveState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            wv.restoreState(savedInstanceState);
        }
        // Keeps this fragment instance across configuration changes, so the new MainActivity finds
        // it by its tag.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (rootSave == null) {
            rootSave = new Bundle();
        }
        wv.saveState(rootSave);
    }
}
