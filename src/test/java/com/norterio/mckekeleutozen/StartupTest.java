/*
 * Checks start-up pieces outside the audio screens: the launcher list, Glide's configuration and
 * AspectRatioImageView's measuring. The launcher test taps each row in turn and reads the next
 * started activity. The Glide test reads a private field by reflection. The two view tests measure
 * a view holding a 200 by 100 drawable at an exact width of 300.
 */
package com.norterio.mckekeleutozen;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launcherListsTheScreensOfItsArrayAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // The list is the first child of the content view, and its row count must equal the length
        // of the class-name array.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            // A null view is accepted here, and position and id are both i. Each tap's intent is
            // consumed before the next tap, so classes[i] pairs with row i.
            list.performItemClick(null, i, i);
            Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void glideTakesItsDecodeFormatFromTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private in Glide, so it is read by reflection, and setAccessible must
        // come before get.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawablesRatio() {
        // With width as the fixed side, height follows the drawable's 2:1 ratio: 300 * 100 / 200 =
        // 150, well under the AT_MOST cap of 1000.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new android.graphics.drawable.ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithNoAncestorOfItsTargetIdMeasuresUncapped() {
        // targetViewId names @id/next with a widthRatio of 0.5. The view's ancestors hold no view
        // with that id, so no cap applies and the height stays 150, as in the plain case.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "width")
            .addAttribute(R.attr.targetViewId, "@id/next").addAttribute(R.attr.widthRatio, "0.5").build();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new android.graphics.drawable.ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        activity.addContentView(view, new android.view.ViewGroup.LayoutParams(300, 150));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }
}
