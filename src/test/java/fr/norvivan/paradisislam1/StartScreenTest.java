/*
 * Checks the start screen's three list entries, that Glide finds the app's module through the
 * manifest, and that DetachingRecyclerView gives up its adapter when removed from its parent. The
 * store test registers resolvers on the shadow package manager, so the start screen sees first a
 * market handler and then only a web handler, and it must open whichever can be resolved.
 */
package fr.norvivan.paradisislam1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void startScreenOpensEachAudioScreen() {
        // setup() takes the activity through create, start and resume, so the list is populated.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = start.getListView();
        // Three entries: the two audio screens and the store entry at position 2.
        assertEquals(3, list.getAdapter().getCount());
        // A null view is enough; only the position and id are passed on.
        list.performItemClick(null, 0, 0);
        assertEquals(Audio30776.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        assertEquals(Audio30779.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeEntryOpensTheMarketLinkOrItsWebFallback() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = start.getString(R.string.Market42319_sublink);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + id));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // With checkActivities(true), Robolectric throws on starting an intent that nothing
        // resolves, so the resolver registered here is what lets the market intent go through.
        shadowOf(start.getPackageManager()).addResolveInfoForIntent(market, store);
        shadowOf(start.getApplication()).checkActivities(true);
        start.getListView().performItemClick(null, 2, 2);
        assertEquals(market.getData(), shadowOf(start).getNextStartedActivity().getData());

        // Once the market intent no longer resolves, the entry must fall back to the web link,
        // which is registered so that it resolves.
        shadowOf(start.getPackageManager()).removeResolveInfosForIntent(market, "store");
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + id));
        shadowOf(start.getPackageManager()).addResolveInfoForIntent(web, store);
        start.getListView().performItemClick(null, 2, 2);
        assertEquals(web.getData(), shadowOf(start).getNextStartedActivity().getData());
    }

    @Test
    public void glideFindsTheAppModuleThroughTheManifest() {
        // ManifestParser reads Glide modules from the manifest's meta-data; exactly one,
        // GlideConfiguration, is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter with blank views is enough to give the list an adapter to drop.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override
            public int getItemCount() { return 1; }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the view from its parent detaches it, after which the adapter must be null.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
