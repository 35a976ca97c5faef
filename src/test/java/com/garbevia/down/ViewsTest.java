/*
 * Measures and attaches custom views from this app inside a plain Robolectric activity, and checks
 * how Glide is configured. AspectRatioImageView is given a 200 by 100 drawable and attributes
 * built in code, then measured under AT_MOST limits. DetachingRecyclerView is built from an
 * attribute set, attached and removed again. Glide's private decodeFormat field is read by
 * reflection.
 */
package com.garbevia.down;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * adjust selects which side follows the drawable's shape, and widthRatio scales the result.
     */
    private AspectRatioImageView image(String adjust, String widthRatio, int parentId) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio);
        if (parentId != 0) {
            // Any nonzero parentId adds the same attribute, naming android:id/content as the
            // ancestor.
            attrs.addAttribute(R.attr.parentId, "@android:id/content");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200 by 100 drawable makes the height half the width in every case below.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        // Adjusting both sides with ratio 1 under 300 by 300 gives width 300 and height 300 / 2 =
        // 150, which fits the limit.
        AspectRatioImageView both = image("width|height", "1", 0);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // In a scrolling container the height is UNSPECIFIED and sets no limit.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = image("width", "1", 0);
        // Width-only: width 400 gives height 200, although 1000 was allowed.
        measure(width, 400, 1000);
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = image("height", "1", 0);
        // Height-only: height 100 gives width 200, although 1000 was allowed.
        measure(height, 1000, 100);
        assertEquals(200, height.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // A 400-pixel-wide ancestor sets the cap; the middle frame shows that the named view need
        // not be the direct parent.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = image("width|height", "0.5", android.R.id.content);
        middle.addView(view);
        // Ratio 0.5 of the ancestor's 400 gives width 200 and height 100, although 1000 by 1000
        // was offered.
        measure(view, 1000, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewFromXmlDropsItsAdapter() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.layoutManager, LinearLayoutManager.class.getName()).build();
        // Naming LinearLayoutManager by class name in the attributes makes the constructor install
        // one.
        DetachingRecyclerView list = new DetachingRecyclerView(activity, attrs);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
        list.setAdapter(adapter);
        // Attaching through setContentView and then removing the view from its parent detaches it,
        // and the adapter is expected to be gone afterwards.
        activity.setContentView(list);
        assertSame(adapter, list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFromTheManifestDecodesArgb8888() throws Exception {
        // Glide.get builds the instance from the app's configuration; the decodeFormat field is
        // private, hence the reflection.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
