/*
 * Stand-in for the device's print service: a Robolectric shadow of android.print.PrintManager that
 * prints nothing and keeps each job's name, adapter and attributes in `opdrachten`, for the tests
 * and the start to read. The adapter is the web engine's and may be null.
 */
package nl.ixnovex.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class SchaduwPrintManager
{
    public static final class Opdracht
    {
        public final String naam;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributen;

        Opdracht(String naam, PrintDocumentAdapter adapter, PrintAttributes attributen)
        {
            this.naam = naam;
            this.adapter = adapter;
            this.attributen = attributen;
        }
    }

    public static final List<Opdracht> opdrachten = new ArrayList<Opdracht>();

    @Implementation
    protected PrintJob print(String naam, PrintDocumentAdapter adapter, PrintAttributes attributen)
    {
        opdrachten.add(new Opdracht(naam, adapter, attributen));
        return null;
    }
}
