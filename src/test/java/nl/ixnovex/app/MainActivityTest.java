/*
 * De taken van MainActivity, zoals Android haar via het manifest start (zie Start), met de WebView
 * van Robolectric als web-engine.
 */
package nl.ixnovex.app;

import static nl.ixnovex.app.Start.bouw;
import static nl.ixnovex.app.Start.verzoek;
import static nl.ixnovex.app.Start.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Scanner;

/**
 * Each test builds a fresh MainActivity through Start.bouw and then calls its WebViewClient,
 * download listener, JavaScript bridge or lifecycle directly, with no real page load. The main
 * looper is idled wherever the activity may have posted work, so the assertions see the result.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The page each test expects when no in-app link is given; a query such as ?r=5 on this URL
     * counts as a link that opens inside the app.
     */
    private static final String START = "https://recepten.example/app";

    /**
     * Controller of the activity built by the most recent start call; tests use it to deliver new
     * intents, recreate, and drive pause, stop and destroy.
     */
    private ActivityController<MainActivity> ctl;

    /**
     * With online false, bouw clears the active network before launch, which is what makes the
     * client serve the app from the package.
     */
    private MainActivity start(String link, boolean online)
    {
        ctl = bouw(link, online);
        return ctl.get();
    }

    private static ShadowWebView sw(MainActivity a)
    {
        // The WebView is found through the view tree by Start.web, so this breaks if the
        // activity's layout nesting changes.
        return shadowOf(web(a));
    }

    private static WebViewClient klant(MainActivity a)
    {
        // Returns the client the activity registered, so the tests can call its callbacks as the
        // web engine would.
        return sw(a).getWebViewClient();
    }

    /** Roept een methode van window.AndroidApp aan zoals een script van de pagina. */
    private static void roep(MainActivity a, String naam, Object... args) throws Exception
    {
        // Invokes every public method on the bridge object whose name matches, so same-named
        // overloads would all be called; an argument list that fits none of them throws. The
        // looper is then idled to run any work the bridge posted to the main thread.
        Object brug = sw(a).getJavascriptInterface("AndroidApp");
        for (java.lang.reflect.Method m : brug.getClass().getMethods())
        {
            if (m.getName().equals(naam)) m.invoke(brug, args);
        }
        idle();
    }

    /** Leegt de printopdrachten: de stand-in leeft over tests heen. */
    @Before
    public void leeg()
    {
        // The recorded print jobs live in a static list, so without clearing, jobs from earlier
        // tests would break the count of 3 in the print test.
        SchaduwPrintManager.opdrachten.clear();
    }

    /** De pagina's die de web-engine bezocht zou hebben: START, dan een recept. */
    private static void geschiedenis(MainActivity a)
    {
        // Two entries, with the recipe page last, so exactly one step back is possible.
        sw(a).pushEntryToHistory(START);
        sw(a).pushEntryToHistory("https://recepten.example/recept/5");
    }

    private static void idle()
    {
        // Runs all tasks queued on the main looper, such as toasts or loads the activity posts
        // from a callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void http(MainActivity a, int status)
    {
        // Reports an HTTP error for a main-frame GET of the recipe page with the given status;
        // only 5xx codes are expected to count as a failure.
        klant(a).onReceivedHttpError(web(a), verzoek("https://recepten.example/recept/5", "GET", true),
            new WebResourceResponse("text/html", "utf-8", status, "Fout", null, null));
        idle();
    }

    private static Intent gestart(MainActivity a)
    {
        // Removes and returns the next started intent, or null when nothing was started, so two
        // calls never see the same intent.
        return shadowOf(a).getNextStartedActivity();
    }

    private static WebResourceResponse antwoord(MainActivity a, String url, String methode)
    {
        // A null result means the client leaves the request to the network.
        return klant(a).shouldInterceptRequest(web(a), verzoek(url, methode, true));
    }

    private static void fout(MainActivity a, String url, boolean hoofd)
    {
        // The error argument is null, so the client must decide from the request alone; hoofd
        // chooses between a main-frame and a sub-resource failure.
        klant(a).onReceivedError(web(a), verzoek(url, "GET", hoofd), null);
        idle();
    }

    @Test
    public void startMetThemaWebViewEnStartpagina()
    {
        MainActivity a = start(null, true);
        TypedValue t = new TypedValue();
        // The theme's window background must be the app colour, the same colour the WebView's
        // parent is expected to paint.
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, t, true);
        assertEquals(R.color.achtergrond, t.resourceId);
        WebView w = web(a);
        assertEquals(a.getColor(R.color.achtergrond), ((ColorDrawable) ((View) w.getParent()).getBackground()).getColor());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(w.getSettings().getDomStorageEnabled());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" IxnovexAndroid/1.0"));
        assertEquals(START, sw(a).getLastLoadedUrl());
    }

    @Test
    public void paddingIsPerZijdeHetGrootsteVanBalkEnUitsparing()
    {
        View wrap = (View) web(start(null, true)).getParent();
        // Bars give 10,63,0,20 and the cutout gives 0,80,30,0 for left, top, right, bottom; the
        // per-side maximum is 10,80,30,20.
        wrap.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setSystemWindowInsets(Insets.of(10, 63, 0, 20))
            .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 30, 0), null, null, null, null))
            .build());
        assertEquals(10, wrap.getPaddingLeft());
        assertEquals(80, wrap.getPaddingTop());
        assertEquals(30, wrap.getPaddingRight());
        assertEquals(20, wrap.getPaddingBottom());
    }

    @Test
    public void linkOpentInDeAppGeslotenEnOpen()
    {
        MainActivity a = start(START + "?r=5", true);
        assertEquals(START + "?r=5", sw(a).getLastLoadedUrl());
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(START + "?r=7")));
        assertEquals(START + "?r=7", sw(a).getLastLoadedUrl());
        // A MAIN intent delivered while the activity runs must not reload the current page.
        ctl.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(START + "?r=7", sw(a).getLastLoadedUrl());
    }

    @Test
    public void adresLaadtDeStartpaginaVoorVreemdeLinks()
    {
        MainActivity a = start(null, true);
        for (String link : new String[] {"https://elders.example/app", "http://recepten.example/app",
            "https://recepten.example:8443/app", "https://x@recepten.example/app",
            "https://recepten.example/recept/5"})
        {
            // Loading a different in-app link first makes a fall back to START visible as a
            // change; each foreign link differs only in host, scheme, port, user info or path.
            ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(START + "?r=1")));
            ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(link, START, sw(a).getLastLoadedUrl());
        }
    }

    @Test
    public void eigenLinksBlijvenAndereGaanNaarBuiten()
    {
        MainActivity a = start(null, true);
        // Returning false lets the WebView load the page itself, and no intent may be started.
        assertFalse(klant(a).shouldOverrideUrlLoading(web(a), "https://recepten.example/recept/5"));
        assertNull(gestart(a));
        for (String link : new String[] {"https://elders.example/x", "http://recepten.example/x", "mailto:a@b.example"})
        {
            assertTrue(klant(a).shouldOverrideUrlLoading(web(a), link));
            Intent i = gestart(a);
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(Uri.parse(link), i.getData());
            assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // tel: links are consumed yet start no activity, unlike the mailto: link above.
        assertTrue(klant(a).shouldOverrideUrlLoading(web(a), "tel:123"));
        assertNull(gestart(a));
    }

    @Test
    public void zonderAppVolgtGeenApp()
    {
        MainActivity a = start(null, true);
        // Makes startActivity fail when no activity resolves the intent, so the client must catch
        // that and show the geen_app toast instead.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(klant(a).shouldOverrideUrlLoading(web(a), "https://elders.example/x"));
        assertEquals(a.getString(R.string.geen_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineKomenAppEnAssetsUitHetPakket()
    {
        // Offline, START is still the loaded URL; the page is served by shouldInterceptRequest
        // with strict headers and no caching.
        MainActivity a = start(null, false);
        assertEquals(START, sw(a).getLastLoadedUrl());
        WebResourceResponse r = antwoord(a, START, "GET");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        assertTrue(r.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertEquals("nosniff", r.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        // The \A delimiter makes Scanner return the whole stream as one token.
        assertTrue(new Scanner(r.getData(), "UTF-8").useDelimiter("\\A").next().contains("<title>Ixnovex</title>"));
        assertEquals("text/css", antwoord(a, "https://recepten.example/assets/css/site.css", "GET").getMimeType());
    }

    @Test
    public void andereVerzoekenGaanNaarHetNet()
    {
        // Online, START is not intercepted; offline, other pages, a path stepping out of assets, a
        // missing asset and a POST all fall through.
        assertNull(antwoord(start(null, true), START, "GET"));
        MainActivity a = start(null, false);
        assertNull(antwoord(a, "https://recepten.example/recept/5", "GET"));
        assertNull(antwoord(a, "https://recepten.example/assets/../app.html", "GET"));
        assertNull(antwoord(a, "https://recepten.example/assets/css/ontbreekt.css", "GET"));
        assertNull(antwoord(a, START, "POST"));
    }

    @Test
    public void netwerkfoutLaadtDeIngebouwdeStartpagina()
    {
        MainActivity a = start(START + "?r=5", true);
        // A main-frame network failure shows geen_internet and loads START, which from then on is
        // served from the package even though a network exists.
        fout(a, "https://recepten.example/recept/5", true);
        assertEquals(a.getString(R.string.geen_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(START, sw(a).getLastLoadedUrl());
        assertEquals(200, antwoord(a, START, "GET").getStatusCode());
    }

    @Test
    public void mislukteAppLaadtOpnieuwMetQueryZonderMelding()
    {
        MainActivity a = start(null, true);
        // When the in-app link itself fails, the same URL is loaded again and no toast appears.
        fout(a, START + "?r=5", true);
        assertEquals(START + "?r=5", sw(a).getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void alleenFoutenVanDeHoofdpaginaEn5xxTellen()
    {
        MainActivity a = start(null, true);
        // A sub-resource failure and a 404 keep START loaded and interception off; only the 503
        // triggers the message.
        fout(a, "https://recepten.example/plaatje.png", false);
        http(a, 404);
        assertEquals(START, sw(a).getLastLoadedUrl());
        assertNull(antwoord(a, START, "GET"));
        http(a, 503);
        assertEquals(a.getString(R.string.geen_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mislukteIngebouwdeAppLaadtNietEindeloos()
    {
        MainActivity a = start(null, false);
        // Offline, a failure of the packaged app leaves START loaded with no toast, rather than
        // loading ?r=5 again.
        fout(a, START + "?r=5", true);
        assertEquals(START, sw(a).getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void downloadGaatMetMeldingNaarBuiten()
    {
        MainActivity a = start(null, true);
        // The download URL is not opened as given: for this account URL the browser gets the
        // account page, along with the download toast, while the PDF link goes out unchanged.
        sw(a).getDownloadListener().onDownloadStart("https://recepten.example/account/gegevens", "", "", "", 0);
        assertEquals(a.getString(R.string.download), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("https://recepten.example/account"), gestart(a).getData());
        sw(a).getDownloadListener().onDownloadStart("https://recepten.example/recept/5.pdf", "", "", "", 0);
        assertEquals(Uri.parse("https://recepten.example/recept/5.pdf"), gestart(a).getData());
    }

    @Test
    public void schermAanZetEnWistDeVlag() throws Exception
    {
        MainActivity a = start(null, true);
        // The bridge sets FLAG_KEEP_SCREEN_ON for true and clears it for false.
        roep(a, "schermAan", true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        roep(a, "schermAan", false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void printMaaktEenOpdrachtOpA4MetDeNaam() throws Exception
    {
        MainActivity a = start(null, true);
        // A blank name becomes Ixnovex and a 120-character name is cut to 80; each job is recorded
        // by SchaduwPrintManager.
        roep(a, "print", "Recept");
        roep(a, "print", "  ");
        roep(a, "print", "x".repeat(120));
        assertEquals(3, SchaduwPrintManager.opdrachten.size());
        assertEquals("Recept", SchaduwPrintManager.opdrachten.get(0).naam);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, SchaduwPrintManager.opdrachten.get(0).attributen.getMediaSize());
        assertEquals("Ixnovex", SchaduwPrintManager.opdrachten.get(1).naam);
        assertEquals("x".repeat(80), SchaduwPrintManager.opdrachten.get(2).naam);
    }

    @Test
    public void deelOpentDeKiezerMetTekst() throws Exception
    {
        MainActivity a = start(null, true);
        // The text goes out in a SEND intent of type text/plain, wrapped in a chooser.
        roep(a, "deel", "Recept", "Pannenkoeken");
        Intent k = gestart(a);
        assertEquals(Intent.ACTION_CHOOSER, k.getAction());
        Intent s = k.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, s.getAction());
        assertEquals("text/plain", s.getType());
        assertEquals("Pannenkoeken", s.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deelNegeertGeenOfTeLangeTekst() throws Exception
    {
        MainActivity a = start(null, true);
        // Null text and 20001 characters start nothing, while exactly 20000 characters still opens
        // the chooser.
        roep(a, "deel", "Recept", null);
        roep(a, "deel", "Recept", "x".repeat(20001));
        assertNull(gestart(a));
        roep(a, "deel", "Recept", "x".repeat(20000));
        assertEquals(Intent.ACTION_CHOOSER, gestart(a).getAction());
    }

    @Test
    public void terugLooptDeGeschiedenisAfEnVerlaatDanDeApp()
    {
        MainActivity a = start(null, true);
        geschiedenis(a);
        // The first back press is expected to call goBack once and keep the activity; the second
        // must finish it.
        a.onBackPressed();
        assertEquals(1, sw(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void draaienHersteltDeGeschiedenisSluitenRuimtOp()
    {
        MainActivity a = start(null, true);
        geschiedenis(a);
        // After recreate the new instance is expected to reload the last history entry, the recipe
        // page, not START.
        ctl.recreate();
        MainActivity b = ctl.get();
        assertEquals("https://recepten.example/recept/5", sw(b).getLastLoadedUrl());
        WebView w = web(b);
        // Destroying must detach the WebView from its parent and destroy it.
        ctl.pause().stop().destroy();
        assertNull(w.getParent());
        assertTrue(shadowOf(w).wasDestroyCalled());
    }
}
