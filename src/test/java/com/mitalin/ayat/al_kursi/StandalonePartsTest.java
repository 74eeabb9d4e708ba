/*
 * Checks several small app classes, each on its own without the rest of the app: the store link
 * opener, the aspect-ratio image view, the recycler view that drops its adapter when detached, and
 * the Glide options the manifest's modules apply. Each test builds only the views or contexts it
 * needs and reads the result from Robolectric's shadows or by reflection.
 */
package com.mitalin.ayat.al_kursi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StandalonePartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String openedLink() {
        // The data URI of the last activity started, which is the store link that was opened.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void marketOpensTheStoreOfTheDevice() {
        String web = "http://play.google.com/store/apps/details?id=com.mitalin.ayat.al_kursi";
        // With activity checks on, only intents the package manager resolves can be started, so
        // the web link is made resolvable first.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        // For the default manufacturer the test expects the web store page.
        new Market199899().runIntent(app);
        assertEquals(web, openedLink());
        // Checks off, so links whose schemes nothing resolves are still recorded.
        shadowOf(app).checkActivities(false);
        // Each manufacturer value set on ShadowBuild is expected to give a link in its own store's
        // scheme.
        ShadowBuild.setManufacturer("Amazon");
        new Market199899().runIntent(app);
        assertEquals("amzn://apps/com.mitalin.ayat.al_kursi", openedLink());
        ShadowBuild.setManufacturer("samsung");
        new Market199899().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.mitalin.ayat.al_kursi", openedLink());
    }

    @Test
    public void amazonLinkWithoutPackageShowsTheToast() {
        ShadowBuild.setManufacturer("Amazon");
        // Every getString returns a search path that holds no package id.
        Resources noPackage = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return "search?q=ayat";
            }
        };
        // Only the application context hands out the replaced resources; the outer wrapper keeps
        // the real ones.
        new Market199899().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return noPackage;
                    }
                };
            }
        });
        // No store link is opened; a toast with the failure text is shown instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    private AspectRatioImageView image(String adjust, int drawableWidth, int drawableHeight, String widthRatio) {
        // adjust takes flag names such as width and height; referenceView names the view whose
        // size limits this one.
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.referenceView, "@android:id/content").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        // Both sides are EXACTLY, so the results show what the view changes from the size it was
        // offered.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesByFlagsRatiosAndReference() {
        // Square drawable with both sides adjustable: 300x200 shrinks to the smaller side,
        // 200x200.
        assertEquals("200x200", measure(image("width|height", 100, 100, "1.0"), 300, 200));
        // Only width given: the 2:1 drawable takes its height from the 200 width, 200 / 2 = 100.
        assertEquals("200x100", measure(image("width", 100, 50, "1.0"), 200, 500));
        // Only height given: the 1:2 drawable takes its width from the 300 height, 300 / 2 = 150.
        assertEquals("150x300", measure(image("height", 50, 100, "1.0"), 500, 300));
        AspectRatioImageView limited = image("width", 100, 100, "0.5");
        limited.setPadding(10, 0, 10, 0);
        FrameLayout content = new FrameLayout(app);
        content.setId(android.R.id.content);
        // The reference view is 400 wide; the expected 180 equals 400 × 0.5 less the 20 of
        // horizontal padding.
        content.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        content.addView(limited);
        assertEquals("600x180", measure(limited, 600, 600));
        // Without an ancestor of the reference id, here as a window's root view, the whole space is used.
        AspectRatioImageView root = image("width", 100, 100, "0.5");
        Robolectric.setupActivity(Activity.class).getWindowManager().addView(root, new WindowManager.LayoutParams());
        assertEquals("300x300", measure(root, 300, 300));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // Attaching it and then removing it from its parent detaches the view.
        activity.setContentView(list);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() throws Exception {
        // Glide finds its modules through the manifest's meta-data, as Glide.get does.
        GlideBuilder builder = new GlideBuilder(app);
        for (GlideModule module : new ManifestParser(app).parse()) {
            module.applyOptions(app, builder);
        }
        // decodeFormat is private, so it is read by reflection.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
