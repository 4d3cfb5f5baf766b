/*
 * Builds the HTML shown on an about screen as one string. It holds the app name, the version name
 * and code, an author and contact block, and a distributor line unless the current store is one
 * particular type. A translator credit is added when one is set, a legal block when a matching
 * string resource exists, and one randomly chosen quotation with its attribution. The
 * StringBuilder itself is returned, since it already is a CharSequence.
 */
package fr.belrebex.cozmic_zoom;

import android.content.Context;

import fr.belrebex.cozmic_zoom.lite.R;
import fr.belrebex.lib.AppUtils;
import fr.belrebex.lib.Store;

import java.util.Locale;

public class AboutText {
    /**
     * quotations is read as pairs: each even entry is a quote and the entry after it is its
     * attribution, so the array needs at least one full pair.
     */
    public static CharSequence buildAboutHtml(Context context, String appDescription,
                                       String[] quotations) {
        // Build the complete HTML text
        StringBuilder builder = new StringBuilder();
        builder.append("<html><head></head><body>");

        builder.append("<div><b>");
        builder.append(context.getResources().getString(R.string.app_name));
        builder.append("</b> − ");
        builder.append(AppUtils.getVersionName(context));
        builder.append(" (");
        builder.append(AppUtils.getVersionCode(context));
        builder.append(")<br/>&copy; ");
        builder.append(" Sam Dupont <br/>");
        builder.append("<a href=\"http://www.studio.example\">www.studio.example</a><br/>");
        builder.append("<a href=\"http://www.twitter.com/ExampleStudio\">");
        builder.append("www.twitter.com/ExampleStudio</a><br/>");
        if (Store.current != Store.Type.Samsung) {
            builder.append("Distributor: ");
            builder.append(Store.current.name());
            builder.append("<br/>");
        }
        if ("".length() > 0) {
            builder.append("Licensee: ");
            builder.append("");
            builder.append("<br/>");
        }
        // The credit appears only when the localized resource is non-empty, and the language is
        // named in English after the default locale.
        String translator = context.getResources().getString(R.string.translator_name);
        if (translator.length() > 0) {
            builder.append("Translator (");
            builder.append(Locale.getDefault().getDisplayLanguage(Locale.ENGLISH));
            builder.append("): ");
            builder.append(translator);
            builder.append("<br/>");
        }

        builder.append("</div>");

        // Display legend
        int idx = context.getResources().getIdentifier("legal." + context.getPackageName(),
                                                       "string", context.getPackageName());
        // getIdentifier returns 0 when no string named "legal." plus the package name exists, so
        // the block is then left out.
        if (idx != 0) {
            builder.append("<div>");
            builder.append(context.getResources().getString(idx));
            builder.append("</div>");
        }

        // Display a quote
        builder.append("<div><i>");
        // Picks a pair number from 0 to length/2 - 1: with six entries and a random value of 0.9,
        // 0.9 * 6 / 2 = 2.7 truncates to 2, so entries 4 and 5 are shown.
        int index = (int) (Math.random() * quotations.length / 2.0);
        builder.append("\u201c").append(quotations[2 * index]).append("\u201d<br/>");
        builder.append(quotations[2 * index + 1]);
        builder.append("</i></div>");
        builder.append("</body></html>");
        return builder;
    }
}
