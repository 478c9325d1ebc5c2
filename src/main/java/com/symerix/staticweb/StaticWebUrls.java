/*
 * Builds the address of a static content page from a page index and the device language. Only
 * Spanish and Portuguese are kept; every other language falls back to "es". The index chooses the
 * path segment appended after the language.
 */
package com.symerix.staticweb;

import java.util.Locale;

public class StaticWebUrls {

    public static String getPageUrl(int url)
    {
        String language = Locale.getDefault().getLanguage();
        // matches needs the whole language code to equal the pattern, so "en" becomes "es" while
        // "pt" is kept.
        if(!language.matches("es") && !language.matches("pt"))
            language="es";

        String staticUrl = "https://api.storefront.example/" + language + "/";

        // An index outside 0 to 13 matches no case and returns only the base with the language and
        // a trailing slash; 4 and 11 give the same path.
        switch(url)
        {
            case 0:
                staticUrl += "general-conditions";
                break;
            case 1:
                staticUrl += "bestprice";
                break;
            case 2:
                staticUrl += "how-to-buy";
                break;
            case 3:
                staticUrl += "general-information";
                break;
            case 4:
                staticUrl += "payment-methods";
                break;
            case 5:
                staticUrl += "shipping-returns";
                break;
            case 6:
                staticUrl += "points-program";
                break;
            case 7:
                staticUrl += "billing";
                break;
            case 8:
                staticUrl += "vipcard";
                break;
            case 9:
                staticUrl += "politica-valoracion-productos";
                break;
            case 10:
                staticUrl += "privacidad";
                break;
            case 11:
                staticUrl += "payment-methods";
                break;
            case 12:
                // The news endpoint has no language segment: removing "/es" or "/pt" turns
                // base/es/v1/wsnews/news/ into base/v1/wsnews/news/.
                staticUrl += "v1/wsnews/news/";
                staticUrl = staticUrl.replace("/es", "");
                staticUrl = staticUrl.replace("/pt", "");
                break;
            case 13:
                staticUrl += "referral";
                break;
        }


        return  staticUrl;
    }
}
