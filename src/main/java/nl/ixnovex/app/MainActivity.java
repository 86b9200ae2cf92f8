/*
 * Hosts the site in a single WebView and, for each navigation, either keeps it inside or hands it
 * to another app: it stays inside only if it is https on HOST with no explicit port and no user
 * info. onCreate builds the view, settings, JavaScript bridge and client, then sets the
 * `ingebouwd` flag from the connectivity state. Klant reads that flag when requests go out, and
 * serves the start page and /assets/ files from the package's www folder. A failed main-frame load
 * sets the flag and reloads, so the page switches to the bundled copy.
 */
package nl.ixnovex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * De website loopt in één WebView; links buiten het eigen domein (http,
 * https, mailto) gaan naar het systeem. Offline draait de app uit eigen
 * assets.
 */
public class MainActivity extends Activity
{
    /**
     * Compared exactly against Uri.getHost in eigen; START is the fallback URL for both adres and
     * terugval.
     */
    private static final String HOST = "recepten.example";
    private static final String START = "https://" + HOST + "/app";

    /** CSP voor antwoorden uit de eigen assets. */
    private static final String CSP =
        "default-src 'self'; script-src 'self'; style-src 'self'; " +
        "img-src 'self' data:; font-src 'self'; connect-src 'self'; " +
        "object-src 'none'; frame-src 'none'; base-uri 'none'; form-action 'self'";

    private WebView web;
    /**
     * Volatile because it is written on the UI thread and read in shouldInterceptRequest, which
     * WebView calls off the UI thread. Only onCreate can set it to false; after terugval sets it,
     * it stays true for this activity instance.
     */
    private volatile boolean ingebouwd;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        web = new WebView(this);
        // De achtergrond deelt de kleur met het thema.
        web.setBackgroundColor(getResources().getColor(R.color.achtergrond));

        FrameLayout wrap = new FrameLayout(this);
        wrap.setBackgroundColor(getResources().getColor(R.color.achtergrond));
        wrap.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Padding voor systeembalken en uitsparing, zodat de WebView er niet
        // achter verdwijnt.
        wrap.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets i)
                {
                    // inkeping gives zeros when there is no cutout. Each side takes the larger of
                    // bar and cutout, e.g. status bar 63 and cutout 80 on top gives top padding
                    // 80.
                    int[] uitsparing = inkeping(i);
                    v.setPadding(
                        Math.max(i.getSystemWindowInsetLeft(),   uitsparing[0]),
                        Math.max(i.getSystemWindowInsetTop(),    uitsparing[1]),
                        Math.max(i.getSystemWindowInsetRight(),  uitsparing[2]),
                        Math.max(i.getSystemWindowInsetBottom(), uitsparing[3]));
                    // Consuming the insets stops the WebView from receiving them and padding a
                    // second time.
                    return i.consumeSystemWindowInsets();
                }
            });
        setContentView(wrap);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);                    // localStorage leeft ook na herstart
        // File and content URLs are refused; offline pages come through shouldInterceptRequest
        // instead.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(s.getUserAgentString() + " IxnovexAndroid/1.0");

        // Pages reach the @JavascriptInterface methods of Brug as window.AndroidApp.
        web.addJavascriptInterface(new Brug(), "AndroidApp");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new Klant());

        // Downloads gaan naar de externe browser; /account/gegevens opent
        // daar als /account.
        web.setDownloadListener(new DownloadListener()
            {
                public void onDownloadStart(String url, String ua, String disp, String mime, long len)
                {
                    Uri u = Uri.parse(url);
                    Toast.makeText(MainActivity.this, R.string.download, Toast.LENGTH_LONG).show();
                    buiten("/account/gegevens".equals(u.getPath())
                        ? Uri.parse("https://" + HOST + "/account")
                        : u);
                }
            });

        // Connectivity is checked once here; if offline, the first load of START is already
        // answered from assets.
        ingebouwd = !internet();
        // restoreState returns null when nothing could be restored, and only then is a fresh URL
        // loaded.
        if (state == null || web.restoreState(state) == null)
        {
            web.loadUrl(adres(getIntent()));
        }
    }

    // ── doorverwijzing ────────────────────────────────────────────────────

    private static String adres(Intent i)
    {
        Uri u = i == null ? null : i.getData();
        if (u != null && eigen(u)
            && "/app".equals(u.getPath())) return u.toString();
        return START;
    }

    private static boolean eigen(Uri u)
    {
        return "https".equals(u.getScheme())
            && HOST.equals(u.getHost())
            && u.getPort() == -1
            && u.getUserInfo() == null;
    }

    private boolean internet()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active; that counts as offline.
        NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
        return n != null && n.isConnected();
    }

    /**
     * Veilige insets van de uitsparing (getDisplayCutout) als [links, boven,
     * rechts, onder], via reflectie. Onder API 28, zonder uitsparing of bij
     * een reflectiefout levert dat vier nullen op.
     */
    private static int[] inkeping(WindowInsets w)
    {
        int[] veilig = new int[4];
        // getDisplayCutout exists from API 28 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return veilig;
        try
        {
            Object cut = WindowInsets.class.getMethod("getDisplayCutout").invoke(w);
            String[] zijden = {"Left", "Top", "Right", "Bottom"};
            // A null cutout skips the loop and leaves the zeros.
            for (int i = 0; cut != null && i < 4; i++)
            {
                Method m = cut.getClass().getMethod("getSafeInset" + zijden[i]);
                veilig[i] = (Integer) m.invoke(cut);
            }
        }
        catch (ReflectiveOperationException e)
        {
            // A fresh array, so values read before the failure are not returned.
            veilig = new int[4];
        }
        return veilig;
    }

    /**
     * Opent alleen http-, https- en mailto-links buiten de app; zonder
     * passende app volgt een melding.
     */
    private void buiten(Uri u)
    {
        String s = u.getScheme();
        // A null scheme or any other scheme, such as tel:, is dropped without a message.
        if (!("https".equals(s) || "http".equals(s) || "mailto".equals(s))) return;
        try
        {
            // BROWSABLE limits the targets to activities that accept links opened from a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, u)
                .addCategory(Intent.CATEGORY_BROWSABLE));
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, R.string.geen_app, Toast.LENGTH_LONG).show();
        }
    }

    // ── levenscyclus ──────────────────────────────────────────────────────

    @Override
    protected void onNewIntent(Intent i)
    {
        super.onNewIntent(i);
        // An intent without data keeps the current page; otherwise adres decides, loading START
        // for data it does not accept.
        if (i.getData() != null) web.loadUrl(adres(i));
    }

    @Override
    protected void onSaveInstanceState(Bundle s)
    {
        super.onSaveInstanceState(s);
        // Writes the history into the bundle that onCreate later passes to restoreState.
        web.saveState(s);
    }

    @Override
    public void onBackPressed()
    {
        // Back walks the WebView history first and only leaves the activity when that history is
        // empty.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // De WebView uit de boom halen vóór destroy.
        ((FrameLayout) web.getParent()).removeView(web);
        web.destroy();
        super.onDestroy();
    }

    // ── brug naar JavaScript ──────────────────────────────────────────────

    private final class Brug
    {
        @JavascriptInterface
        public void schermAan(final boolean aan)
        {
            // Bridge methods run on a WebView thread, and window flags must be changed on the UI
            // thread.
            runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (aan) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else     getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
        }

        /**
         * Drukt de huidige pagina af op A4; de titel is hoogstens 80 tekens.
         */
        @JavascriptInterface
        public void print(String naam)
        {
            runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                        if (pm == null) return;
                        // Blank or whitespace-only names become "Ixnovex". Longer names keep
                        // their first 80 characters, e.g. 120 characters give 80; leading spaces
                        // are not trimmed.
                        String n = (naam == null || naam.trim().isEmpty())
                            ? "Ixnovex" : naam.substring(0, Math.min(80, naam.length()));
                        // The adapter prints whatever page is loaded when this runnable runs.
                        pm.print(n, web.createPrintDocumentAdapter(n),
                            new PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                    }
                });
        }

        /**
         * Deelt tekst via het keuzemenu van het systeem; ontbrekende of te
         * lange tekst wordt genegeerd.
         */
        @JavascriptInterface
        public void deel(final String onderwerp, final String tekst)
        {
            // More than 20000 characters is ignored. onderwerp may be null and is then used as
            // both subject and chooser title.
            if (tekst == null || tekst.length() > 20000) return;
            // The intent is built on the bridge thread; only startActivity moves to the UI thread.
            final Intent keuze = Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, tekst)
                    .putExtra(Intent.EXTRA_SUBJECT, onderwerp),
                onderwerp);
            runOnUiThread(new Runnable()
                {
                    public void run() { startActivity(keuze); }
                });
        }
    }

    // ── navigatie ─────────────────────────────────────────────────────────

    private final class Klant extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url)
        {
            Uri u = Uri.parse(url);
            // Returning false lets the WebView load own URLs itself. All other URLs are blocked
            // here (true) even when buiten drops them.
            if (eigen(u)) return false;
            buiten(u);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req)
        {
            Uri u = req.getUrl();
            // Offline: de eigen pagina en assets uit het pakket serveren.
            if (!ingebouwd || !eigen(u) || !"GET".equals(req.getMethod())) return null;

            // /app maps to /app.html; only that file and /assets/ paths are served, and any path
            // containing ".." goes to the network. For example, /assets/css/site.css opens
            // www/assets/css/site.css, while /recept/5 returns null.
            String pad = "/app".equals(u.getPath()) ? "/app.html" : u.getPath();
            if (pad == null || pad.contains("..") || !(
                "/app.html".equals(pad) || pad.startsWith("/assets/"))) return null;

            try
            {
                Map<String, String> kop = new HashMap<String, String>();
                kop.put("Content-Security-Policy", CSP);
                kop.put("X-Content-Type-Options", "nosniff");
                // Geen HTTP-cache naast de assets uit het pakket.
                kop.put("Cache-Control", "no-store");
                // Only text/ types get utf-8, e.g. app.html gives text/html with utf-8, and a .png
                // gives image/png with no encoding.
                String cType = bestandsType(pad);
                // A missing asset makes open throw, and the IOException falls back to the network.
                return new WebResourceResponse(cType,
                    cType.startsWith("text/") ? "utf-8" : null,
                    200, "OK", kop, getAssets().open("www" + pad));
            }
            catch (IOException niet) { return null; }   // afwezig pakket: toch naar het net
        }

        private String bestandsType(String p)
        {
            // Unknown extensions get application/octet-stream, which nosniff keeps the WebView
            // from guessing past.
            return p.endsWith(".html") ? "text/html"          : p.endsWith(".css")  ? "text/css"
                 : p.endsWith(".js")   ? "text/javascript"    : p.endsWith(".svg")  ? "image/svg+xml"
                 : p.endsWith(".webp") ? "image/webp"         : p.endsWith(".png")  ? "image/png"
                 : p.endsWith(".woff2")? "font/woff2" : "application/octet-stream";
        }

        // Een serverfout (5xx) telt net als een netwerkfout als geen verbinding.
        @Override
        public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e)
        {
            // Fires for any frame; terugval filters out everything but the main frame.
            terugval(v, r);
        }

        @Override
        public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp)
        {
            // A 4xx answer does not trigger the fallback.
            if (resp.getStatusCode() >= 500) terugval(v, r);
        }

        private void terugval(WebView v, WebResourceRequest r)
        {
            // Failed images, scripts and other subresources leave the page as is.
            if (!r.isForMainFrame()) return;
            // Alleen voor de hoofdpagina: overschakelen op de ingebouwde
            // versie, maar /app niet opnieuw laden als die al ingebouwd faalde.
            boolean appPagina = "/app".equals(r.getUrl().getPath());
            // Traces: online, /recept/5 fails, so the flag is set, a toast shows and START loads
            // from assets. Online, /app?r=5 fails, so it reloads from assets with the query kept
            // and no toast. Offline, /app fails again and the method stops there, so it does not
            // reload forever.
            if (appPagina && ingebouwd) return;
            ingebouwd = true;
            if (!appPagina) Toast.makeText(MainActivity.this, R.string.geen_internet, Toast.LENGTH_LONG).show();
            // Opnieuw laden, nu uit de assets.
            final String doel = appPagina ? r.getUrl().toString() : START;
            // The load is posted so it runs after this error callback has returned.
            v.post(new Runnable()
                {
                    public void run() { web.loadUrl(doel); }
                });
        }
    }
}
