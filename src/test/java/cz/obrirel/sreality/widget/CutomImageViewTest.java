/*
 * Draws a CutomImageView sized exactly 100 by 100 px into an ARGB bitmap, then probes two pixels.
 * A clear corner and an opaque pixel near the middle show that the drawable was decoded from the
 * resources and placed centred.
 */
package cz.obrirel.sreality.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The build's resources reach the app: the view decodes R.drawable.balonek and draws it centred. */
@RunWith(RobolectricTestRunner.class)
public class CutomImageViewTest {
    @Test
    public void drawsTheBalloonFromTheResourcesInTheMiddle() {
        CutomImageView view = new CutomImageView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Pixel (5, 5) in the corner stays transparent, while (50, 45), just above the centre,
        // must be fully opaque.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
        assertEquals(255, Color.alpha(bitmap.getPixel(50, 45)));
    }
}
