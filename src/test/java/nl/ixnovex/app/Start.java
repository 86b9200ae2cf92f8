/*
 * De start: Android's part under Robolectric. Resolves the launcher intent, or with -Dlink=URL the
 * VIEW intent for that link, through the manifest, starts MainActivity with it and prints what the
 * WebView loaded. With -Doffline=true there is no active network, and it also prints what the
 * client answers for that URL, as the web engine would ask for it.
 */
package nl.ixnovex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    /** Een verzoek zoals de WebView het aan de client geeft. */
    static WebResourceRequest verzoek(final String url, final String methode, final boolean hoofd)
    {
        return new WebResourceRequest()
            {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return hoofd; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return methode; }
                public Map<String, String> getRequestHeaders() { return null; }
            };
    }

    /** Het intent zoals Android het via het manifest bij MainActivity aflevert. */
    static Intent intent(String link)
    {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = link == null || link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo a = c.getPackageManager().resolveActivity(i.setPackage(c.getPackageName()), 0).activityInfo;
        return i.setClassName(a.packageName, a.name);
    }

    /** De WebView in de FrameLayout die MainActivity als inhoud zet. */
    static WebView web(Activity a)
    {
        ViewGroup inhoud = (ViewGroup) a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) inhoud.getChildAt(0)).getChildAt(0);
    }

    /** Start MainActivity met het intent voor link; zonder online is er geen actief netwerk. */
    static ActivityController<MainActivity> bouw(String link, boolean online)
    {
        if (!online)
        {
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        return Robolectric.buildActivity(MainActivity.class, intent(link)).setup();
    }

    @Test
    public void start() throws Exception
    {
        MainActivity a = bouw(System.getProperty("link"), !Boolean.getBoolean("offline")).get();
        String url = shadowOf(web(a)).getLastLoadedUrl();
        System.out.println(url);
        if (!Boolean.getBoolean("offline")) return;
        WebResourceResponse r = shadowOf(web(a)).getWebViewClient()
            .shouldInterceptRequest(web(a), verzoek(url, "GET", true));
        if (r == null)
        {
            System.out.println("geen antwoord uit het pakket");
            return;
        }
        Matcher m = Pattern.compile("<title>(.*?)</title>")
            .matcher(new Scanner(r.getData(), "UTF-8").useDelimiter("\\A").next());
        System.out.println(r.getStatusCode() + " " + r.getMimeType() + " " + (m.find() ? m.group(1) : ""));
    }
}
