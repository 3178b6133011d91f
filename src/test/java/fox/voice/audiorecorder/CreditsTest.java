/*
 * Checks each credit on the license screen. Its text must match its string resource, and tapping
 * its first link must start a view intent for that link's URL. The tap is simulated by touching
 * the text view at the position of a character inside the link.
 */
package fox.voice.audiorecorder;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreditsTest {

    /**
     * Parallel to TEXTS: the view at each index must show the string at the same index.
     */
    private static final int[] VIEWS = {R.id.shine_fxp, R.id.mysitesmyways, R.id.iconcontextmenu,
            R.id.sherlockactionbar, R.id.stickylistheaders, R.id.facebooksdk, R.id.jaudiotagger,
            R.id.quietlycoding, R.id.spanish, R.id.help_us_translation};
    private static final int[] TEXTS = {R.string.credit_shine_fxp, R.string.credit_mysitesmyways,
            R.string.credit_iconcontextmenu, R.string.credit_sherlockactionbar, R.string.credit_stickylistheaders,
            R.string.credit_facebooksdk, R.string.credit_jaudiotagger, R.string.credit_quietlycoding,
            R.string.credit_spanish, R.string.credit_help_us_translation};

    @Test
    public void showsCreditsWhoseLinksOpenOnTap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class);
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        for (int i = 0; i < VIEWS.length; i++) {
            TextView credit = (TextView) activity.findViewById(VIEWS[i]);
            // Comparing toString values checks the characters only and ignores the spans.
            assertEquals(activity.getText(TEXTS[i]).toString(), credit.getText().toString());

            Spanned text = (Spanned) credit.getText();
            // Each credit must hold at least one link. Only the first is tapped, one character
            // past its start, so that the touch falls inside the span.
            URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
            tap(credit, text.getSpanStart(link) + 1);
            // Reading the next started activity also removes it, so each pass sees only the intent
            // from its own tap.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertNotNull("no link opened for " + credit.getText(), opened);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(link.getURL()), opened.getData());
        }
    }

    /** Touches the text view down and up on the character at that offset. */
    private static void tap(TextView view, int offset) {
        Layout layout = view.getLayout();
        // The extra pixel moves the touch off the character's left edge and the line's top edge,
        // into the glyph.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() + 1;
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + view.getTotalPaddingTop() + 1;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs anything the touch posted to the main looper before the caller looks for the
        // started activity.
        AppTestSupport.idle();
    }
}
