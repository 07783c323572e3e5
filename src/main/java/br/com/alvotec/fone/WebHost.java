package br.com.alvotec.fone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Hospeda a WebView que carrega o SISTEMA web. Há UMA WebView só (não duas).
 *
 * A primeira carga é o loader.html dos assets do APK. Quando o estado vira "direto" ou "tunel",
 * carrega o sistema em 192.168.25.110. Se o estado fica "sem-acesso" por mais de 25 s seguidos,
 * recarrega o loader. O estado chega ao JS via JavascriptInterface + window.onFoneState.
 */
public final class WebHost {

    public interface ChooserHost {
        /** Devolve true se abriu o seletor; false se não há quem o abra. */
        boolean choose(ValueCallback<Uri[]> callback, Intent intent);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context app;
    private final MutableContextWrapper ctx;
    private final WebView web;
    private ChooserHost chooserHost;
    private boolean onSystem = false;
    private long unreachableSince = 0L;

    private static WebHost instance;

    public static synchronized WebHost get(Context c) {
        // One WebView for the whole process, built on the application context.
        if (instance == null) instance = new WebHost(c.getApplicationContext());
        return instance;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private WebHost(Context appCtx) {
        this.app = appCtx;
        // The WebView is built on the application context so the singleton outlives any Activity.
        // It points at an Activity only between attach and detach.
        this.ctx = new MutableContextWrapper(appCtx);
        this.web = new WebView(ctx);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // identifica o app e a versão no User-Agent
        s.setUserAgentString(s.getUserAgentString() + " AlvotecFoneAndroid/1.2.2");

        // Build depurável liga o Chrome DevTools na WebView (chrome://inspect).
        if ((appCtx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setBackgroundColor(0xFF0F172A);
        web.addJavascriptInterface(new Bridge(appCtx), "FoneAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                String host = u.getHost();
                // o loader e o sistema ficam na própria WebView
                if ("file".equals(u.getScheme()) || Net.SERVER_IP.equals(host)) return false;
                // link externo do sistema -> navegador
                try {
                    // NEW_TASK is needed to start an Activity from the application context.
                    app.startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {}
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // certificado inválido: a página não carrega
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Goes by the page that actually finished, which corrects the flag set by
                // loadLoader or loadSystem.
                onSystem = url != null && url.startsWith(Net.BASE);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                main.post(() -> {
                    boolean hasMic = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    String origin = request.getOrigin() == null ? "" : request.getOrigin().toString();
                    boolean trusted = origin.startsWith(Net.BASE);
                    ArrayList<String> grant = new ArrayList<>();
                    for (String r : request.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && hasMic && trusted) {
                            grant.add(r);
                        }
                    }
                    if (grant.isEmpty()) request.deny();
                    else request.grant(grant.toArray(new String[0]));
                });
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fcp) {
                // conduzido pelo ChooserHost; sem ele, responde vazio
                if (chooserHost == null || !chooserHost.choose(filePathCallback, fcp.createIntent())) {
                    filePathCallback.onReceiveValue(null);
                }
                return true;
            }
        });

        loadLoader();
    }

    public WebView view() { return web; }

    public void setChooserHost(ChooserHost h) { this.chooserHost = h; }

    /** Anexa a WebView à janela recebida; o contexto passa a ser a Activity. */
    public void attach(Activity activity, ViewGroup parent) {
        ctx.setBaseContext(activity);
        // A View can have only one parent, so it leaves its old parent before being added.
        if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
        parent.addView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.requestFocus();
    }

    /** Desanexa a WebView; o contexto volta a ser o da aplicação. */
    public void detach() {
        if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
        ctx.setBaseContext(app);
    }

    /**
     * Back navigation applies only inside the system, never from the loader.
     */
    public boolean canGoBackOnSystem() { return onSystem && web.canGoBack(); }

    public void eval(final String js) {
        main.post(() -> web.evaluateJavascript(js, null));
    }

    public void loadLoader() {
        main.post(() -> { onSystem = false; web.loadUrl("file:///android_asset/loader.html"); });
    }

    /** Limpa o cache e o histórico da WebView e volta ao loader. */
    public void hardReload() {
        main.post(() -> { web.clearCache(true); web.clearHistory(); });
        loadLoader();
    }

    public void loadSystem() {
        main.post(() -> { onSystem = true; web.loadUrl(Net.BASE + "/"); });
    }

    /**
     * Chamado a cada mudança de estado.
     * Empurra o estado pro JS (window.onFoneState) e decide o destino pelo estado:
     *  - direto/tunel -> garante o sistema carregado;
     *  - sem-acesso -> volta ao loader SÓ se o sem-acesso persistir por >25 s seguidos.
     */
    public void onState(final Snapshot s) {
        // Everything runs on the main thread, where the WebView must be used. Only "sem-acesso"
        // starts the timer, a reachable state clears it, and any other state leaves it as it was.
        // There is no timer of its own, so the loader comes back only when a later state arrives:
        // first "sem-acesso" at 10 000 ms, reload on a state at 35 001 ms or after.
        main.post(() -> {
            web.evaluateJavascript("window.onFoneState&&window.onFoneState(" + s.toJson() + ")", null);
            boolean reachable = "direto".equals(s.state) || "tunel".equals(s.state);
            if (reachable) {
                unreachableSince = 0L;
                // onSystem is set here, before loadSystem's posted task runs, so repeated reachable
                // states don't load the page again.
                if (!onSystem) { onSystem = true; loadSystem(); }
            } else if ("sem-acesso".equals(s.state)) {
                if (unreachableSince == 0L) unreachableSince = System.currentTimeMillis();
                // loadLoader clears onSystem, so further "sem-acesso" states don't reload the
                // loader again.
                if (onSystem && System.currentTimeMillis() - unreachableSince > 25000L) loadLoader();
            }
        });
    }
}
