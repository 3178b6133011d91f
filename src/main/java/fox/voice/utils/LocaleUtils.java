/*
 * Picks localized values out of JSON objects whose keys carry locale suffixes such as name_en,
 * name_en_us and name_en_us_x. It also matches locales against lists, parses locale strings and
 * reads the current time. Each lookup builds candidate keys from the lowercased language, country
 * and variant of a locale, using the default locale when null is passed, and tries them from most
 * to least specific. getLocalizedNameFromJSON returns the value found, getLocaleLangName the
 * locale tag it was found under, and getLocaleKeyName the key itself.
 */
package fox.voice.utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locale Utilities
 * 
 */
public class LocaleUtils
{
    /**
     * 
     * Get Localized Name From JSONObject
     * 
     * @param json
     * @return
     * @throws JSONException
     * 
     */
    public static String getLocalizedNameFromJSON(JSONObject json) throws JSONException {
        return getLocalizedNameFromJSON(json, Locale.getDefault());
    }
    
    /**
     * 
     * Get Localized Name From JSONObject
     * 
     * @param json
     * @param loc
     * @return
     * @throws JSONException
     * 
     */
    public static String getLocalizedNameFromJSON(JSONObject json, Locale loc) throws JSONException {
        // A null locale means the JVM's default locale, so callers may pass null freely.
        if (loc == null)
            loc = Locale.getDefault();
        String strLangCode = loc.getLanguage().toLowerCase();
        String strCountryCode = loc.getCountry().toLowerCase();
        String strVariantCode = loc.getVariant().toLowerCase();

        // The first probe always holds two underscores: for Locale("en","US") with no variant it
        // is name_en_us_, so it only matches a key with that trailing underscore or a real
        // variant. Otherwise it falls to name_en_us, then name_en.
        if (json.has("name_" + strLangCode + "_" + strCountryCode + "_" + strVariantCode)) {
            return json.getString("name_" + strLangCode + "_" + strCountryCode + "_" + strVariantCode);
        } else if (json.has("name_" + strLangCode + "_" + strCountryCode)) {
            return json.getString("name_" + strLangCode + "_" + strCountryCode);
        } else if (json.has("name_" + strLangCode)) {
            return json.getString("name_" + strLangCode);
        } else {
            // With no localized key, the plain name key is required; org.json's getString throws
            // JSONException when it is absent.
            return json.getString("name");
        }
    }
    
    /**
     * 
     * Get Locale Name According To Local Data
     * 
     * @param json
     * @return
     * 
     */
    public static String getLocaleLangName(JSONObject json) {
        return getLocaleLangName(json, null);
    }
    
    /**
     * 
     * Get Locale Name According To Local Data
     * 
     * @param json
     * @param loc
     * @return
     * 
     */
    public static String getLocaleLangName(JSONObject json , Locale loc) {
        if (loc == null)
            loc = Locale.getDefault();
        String strLangCode = loc.getLanguage().toLowerCase();
        String strCountryCode = loc.getCountry().toLowerCase();
        String strVariantCode = loc.getVariant().toLowerCase();

        // Uses the same probe order as getLocalizedNameFromJSON but reports which tag matched. The
        // returned tag keeps the locale's own case, for example en_US, while the keys tested are
        // lowercased.
        if (json.has("name_" + strLangCode + "_" + strCountryCode + "_" + strVariantCode)) {
            return loc.toString();
        } else if (json.has("name_" + strLangCode + "_" + strCountryCode)) {
            return loc.getLanguage() + "_" + loc.getCountry();
        } else if (json.has("name_" + strLangCode)) {
            return loc.getLanguage();
        } else {
            // If no localized key is found, the result is en whatever the object holds.
            return "en";
        }
    }
    
    /**
     * 
     * Get Locale Key Name According To Local Name
     * 
     * @param json
     * @param prefix
     * @param loc
     * @return
     * 
     */
    public static String getLocaleKeyName(JSONObject json, String prefix, Locale loc) {
        if (loc == null)
            loc = Locale.getDefault();
        
        String strLangCode = loc.getLanguage().toLowerCase();
        String strCountryCode = loc.getCountry().toLowerCase();
        String strVariantCode = loc.getVariant().toLowerCase();

        // The prefix is joined straight to the language code, so it must carry any separator
        // itself. For example, prefix name_ with Locale("zh","TW") tries name_zh_tw_, then
        // name_zh_tw, then name_zh.
        if (json.has(prefix + strLangCode + "_" + strCountryCode + "_" + strVariantCode)) {
            return prefix + strLangCode + "_" + strCountryCode + "_" + strVariantCode;
        } else if (json.has(prefix + strLangCode + "_" + strCountryCode)) {
            return prefix + strLangCode + "_" + strCountryCode;
        } else if (json.has(prefix + strLangCode)) {
            return prefix + strLangCode;
        } else {
            // Returns null rather than a default key when nothing matches, so callers must check
            // for it.
            return null;
        }
    }
    
    /**
     * 
     * Check If The JSONObject Has The Specified Language
     * 
     * @param json
     * @param loc
     * @return
     * 
     */
    public static boolean hasLanguage(JSONObject json, Locale loc) {
        // loc must not be null here, because unlike the lookups above there is no default-locale
        // substitution.
        String strLangCode = loc.getLanguage().toLowerCase();
        return json.has("name_" + strLangCode);
    }
    
    /**
     * 
     * Check If The JSONObject Has The Specified Language And Country
     * 
     * @param json
     * @param loc
     * @return
     * 
     */
    public static boolean hasLanguageCountry(JSONObject json, Locale loc) {
        String strLangCode = loc.getLanguage().toLowerCase();
        String strCountryCode = loc.getCountry().toLowerCase();
        // For a locale with no country this tests a key ending in an underscore, such as name_en_.
        return json.has("name_" + strLangCode + "_" + strCountryCode);
    }
    
    /**
     * 
     * <p/>
     * Try best to match best locale <br/>
     * <ol>
     * <li>Equals</li>
     * <li>Same language match</li>
     * </ol>
     * </p>
     * 
     * @param locales
     * @param loc
     * @return
     * 
     */
    public static Locale matchLocale(Locale[] locales, Locale loc) {
        // An exact match, with language, country and variant all equal, wins regardless of array
        // order; otherwise the first same-language entry is taken.
        for (Locale l : locales)
            if (loc.equals(l))
                return l;
        
        return matchLanguage(locales, loc);
    }
    
    public static Locale matchLanguage(Locale[] locales, Locale loc) {
        for (Locale l : locales) {
            // Returns the first locale in array order whose language equals loc's, so for {en_GB,
            // en_US} and en_AU it gives en_GB; returns null if none matches.
            if (loc.getLanguage().equals(l.getLanguage()))
                return l;
        }
        
        return null;
    }
    
    public static Locale toLocale(String localeStr) {
        // Null or blank strings give null rather than a locale.
        if (StringUtils.isEmpty(localeStr)) {
            return null;
        } else {
            // String.split drops trailing empty pieces, so "en_" yields one segment; with more
            // than three pieces only the first three are used.
            String[] segmentsOfLocale = localeStr.split("_");
            if (1 == segmentsOfLocale.length) {
                // A single segment is passed as given, without the case changes applied below.
                return new Locale(segmentsOfLocale[0]);
            } else if (2 == segmentsOfLocale.length) {
                // For example, zh_tw becomes language zh and country TW.
                return new Locale(segmentsOfLocale[0].toLowerCase(), segmentsOfLocale[1].toUpperCase());
            } else {
                // The variant keeps its original case.
                return new Locale(segmentsOfLocale[0].toLowerCase(), segmentsOfLocale[1].toUpperCase(), segmentsOfLocale[2]);
            }
        }
    }
    
    public static long getUTCTime() {
        // The GMT zone does not change the result, because getTimeInMillis counts milliseconds
        // since the epoch whatever the calendar's zone.
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar gregorian = Calendar.getInstance(timeZone);
        return gregorian.getTimeInMillis();
    }
}
