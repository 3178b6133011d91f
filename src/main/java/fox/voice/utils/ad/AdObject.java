/*
 * Mutable holder that ties an ad's handle to the locale, type string, layout container and
 * fallback callback it was made with. Every field can be replaced through setters, with no checks.
 */
package fox.voice.utils.ad;

import android.widget.LinearLayout;

import java.util.Locale;

public class AdObject {
    private Locale locale;
    private String type;
    private LinearLayout container;
    /**
     * Untyped, like the handle that AdProvider.createAd returns and that its stop, pause and
     * resume methods receive.
     */
    private Object data;
    private FallbackHandler handler;

    public AdObject(Object data, Locale locale, String type, LinearLayout container, FallbackHandler handler) {
        this.data = data;
        this.type = type;
        this.container = container;
        this.locale = locale;
        this.handler = handler;
    }

    public FallbackHandler getHandler() {
        return handler;
    }

    public void setHandler(FallbackHandler handler) {
        this.handler = handler;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public LinearLayout getContainer() {
        return container;
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
