/*
 * Drives the image preview screen under Robolectric against a stub portal. It writes a landscape
 * PNG, a portrait PNG and an oversized file into a "pics" folder, then opens the first image from
 * the signed-in browser. It then checks the title, double-tap zoom, bar hiding on a single tap,
 * paging, the link button and the too-large message, in that order on one activity and pager. The
 * helpers fetch pages through the pager's adapter, wait for a page's image to get a drawable, send
 * touches at a view's centre, and read the horizontal scale of an image matrix.
 */
package com.melterio.preview;

import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.testsupport.StubPortal;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.views.TouchImageView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * A class rule, so a single stub portal is set up for the whole class rather than per test.
     */
    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    @Test
    public void previewShowsTheFolderImagesSwipesZoomsAndSaysWhatItCanNotPreview() throws Exception {
        File pics = sPortal.userFile("My Files/pics");
        pics.mkdirs();
        // 40x30 is landscape and b.png below is 30x40 portrait, so the two pages need different
        // fitted matrices.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "a.png"));
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "b.png"));
        // Only the length is set, one byte over the preview limit, and no image data is written;
        // the size alone is what page 2 must refuse.
        try (RandomAccessFile big = new RandomAccessFile(new File(pics, "c.png"), "rw")) {
            big.setLength(PreviewFlows.MAX_SIZE_FOR_PREVIEW_IMAGE + 1);
        }
        SignedInBrowser browser = new SignedInBrowser(sPortal);
        // Opening the folder and then the image from the browser is what starts PreviewActivity,
        // which startedActivity picks up.
        SignedInBrowser.open(browser.activity, "pics");
        SignedInBrowser.open(browser.activity, "a.png");
        final PreviewActivity preview = AppDriver.startedActivity(PreviewActivity.class);
        final PreviewViewPager pager = preview.findViewById(R.id.previewPagerView);

        // Page 0 decodes its image asynchronously, so the fitted matrix is read only after a
        // drawable is present.
        final TouchImageView first = waitForImage(preview, pager, 0);
        assertEquals("a.png", preview.getSupportActionBar().getTitle());

        // A double tap zooms in.
        Matrix fitted = new Matrix(first.getImageMatrix());
        // The baseline above is a copy, so it keeps the pre-tap scale even if the view updates the
        // same Matrix object in place. Two down/up pairs 150 ms apart at the view's centre make a
        // double tap.
        long t = SystemClock.uptimeMillis();
        touch(first, MotionEvent.ACTION_DOWN, t);
        touch(first, MotionEvent.ACTION_UP, t + 50);
        touch(first, MotionEvent.ACTION_DOWN, t + 150);
        touch(first, MotionEvent.ACTION_UP, t + 200);
        // Zoom must more than double the x scale; for example, a fitted scale of 0.5 must become
        // more than 1.0.
        assertTrue(scale(first.getImageMatrix()) > 2 * scale(fitted));

        // A single tap on the pager hides the bars.
        t = SystemClock.uptimeMillis();
        // Both events share down time t, so they form one tap gesture at (10,10) on the pager
        // itself rather than on the image.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The idle passes are repeated so that posted work which posts further work can run out
        // before the bar's visibility is read.
        SignedInBrowser.idle();
        SignedInBrowser.idle();
        SignedInBrowser.idle();
        SignedInBrowser.idle();
        assertEquals(View.GONE, preview.findViewById(R.id.previewBottomBar).getVisibility());

        // The action bar title follows the page, so it becomes b.png once page 1's image is
        // loaded.
        pager.setCurrentItem(1);
        waitForImage(preview, pager, 1);
        assertEquals("b.png", preview.getSupportActionBar().getTitle());
        // The link button makes a link for the image shown.
        preview.findViewById(R.id.previewLink).performClick();
        // The link screen is started with the name of the page shown, not of the file first
        // opened.
        assertEquals("b.png", shadowOf(preview).getNextStartedActivity().getStringExtra("RESOURCE_NAME"));

        // Page 2 holds the oversized file, so its fragment shows the cannot-preview text instead
        // of an image view.
        pager.setCurrentItem(2);
        SignedInBrowser.idle();
        View tooLarge = page(pager, 2).getView();
        assertEquals(preview.getString(R.string.previewCannotPreviewTooLarge),
                ((TextView) tooLarge.findViewById(R.id.previewCannotPreviewText)).getText().toString());
    }

    /**
     * Polls until the page has a view and its image view has a drawable, then returns that image
     * view.
     */
    private static TouchImageView waitForImage(PreviewActivity preview, final PreviewViewPager pager, final int position) throws Exception {
        waitFor("the image " + position, () -> page(pager, position).getView() != null
                && ((TouchImageView) page(pager, position).getView().findViewById(R.id.previewImageView)).getDrawable() != null);
        return page(pager, position).getView().findViewById(R.id.previewImageView);
    }

    /**
     * The page's fragment comes from the adapter's instantiateItem for that position, cast to
     * Fragment.
     */
    private static Fragment page(PreviewViewPager pager, int position) {
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /**
     * Down time equals event time, so each ACTION_DOWN starts a new gesture; the event lands at
     * the view's centre with no meta state.
     */
    private static void touch(View view, int action, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /**
     * Only MSCALE_X of the nine matrix values is read; the test uses it as the zoom level.
     */
    private static float scale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
