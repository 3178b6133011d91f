/*
 * Callback an ad provider fires, passing its type string, when an ad fails to load.
 */
package fox.voice.utils.ad;

public interface FallbackHandler {
    public void fallback(String sender);
}
