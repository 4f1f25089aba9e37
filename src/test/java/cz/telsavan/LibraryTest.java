/*
 * These tests build each part of the utility library the way an app would and check its observable
 * effect under Robolectric. That covers reflective method calls, adapters that group items into
 * sections or columns, the file cache, the fragment flow, a messenger-bound service and the image
 * loader. It also covers timers, async tasks, the photo gallery, pull-to-refresh and header
 * layouts, storage selection, search suggestions and several widgets. Anything asynchronous is
 * awaited with Wait.until, which idles the main looper between checks, so results posted to the
 * main thread arrive. The tests share only the app's files directory and the ListingsApiServer
 * that serves the gallery's photos.
 */
package cz.telsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import cz.obrirel.sreality.Wait;
import cz.telsavan.AsyncMethod.MethodRequest;
import cz.telsavan.app.AnuActivity;
import cz.telsavan.app.FlowFragment;
import cz.telsavan.app.FragmentFlowController;
import cz.telsavan.app.SimpleService;
import cz.telsavan.app.SimpleServiceCommunicator;
import cz.telsavan.AsyncMethod.ReturnListener;
import cz.telsavan.imagegallery.ImageGalleryFragment4;
import cz.telsavan.imagegallery.ImageGalleryItem;
import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.imageviewloader.effect.ScaleBitmapEffect;
import cz.telsavan.imageviewloader.fetcher.DataDecodeImageFetcher;
import cz.telsavan.os.AnuAsyncTask;
import cz.telsavan.os.AnuTimerTask;
import cz.telsavan.storage.AnuFileCache;
import cz.telsavan.search.AbstractSuggestionProvider;
import cz.telsavan.search.SearchView;
import cz.telsavan.search.Suggestion;
import cz.telsavan.search.SuggestionFragment;
import cz.telsavan.storage.AnuStorageManager;
import cz.telsavan.widget.AnuHeaderListView;
import cz.telsavan.widget.AnuHeaderScrollLayout;
import cz.telsavan.widget.AnuRefreshableLayout;
import cz.telsavan.widget.AnuTextView;
import cz.telsavan.widget.FloatingActionButton;
import cz.telsavan.widget.TabBarWidget;
import cz.telsavan.widget.AnuRefreshableListView;
import cz.telsavan.widget.ColumnListAdapter;
import cz.telsavan.widget.DateSectionListAdapter;
import cz.telsavan.widget.SectionListItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.listings.ListingsApiServer;

/** The utility library's parts that no screen reaches, each joined as a caller would join it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void aMethodRunsByNameAndHandsBackItsResultOrItsException() {
        AtomicReference<Object> result = new AtomicReference<>();
        // The builder names Integer.parseInt with one String argument. Running it with "42"
        // reports 42 through onReturn. The same call with "x" reports the thrown
        // NumberFormatException itself through onException.
        MethodRequest<Integer> request = new MethodRequest.Builder<Integer>().setClass(Integer.class).setMethod("parseInt")
                .addArgument(String.class, "42").build();
        request.run(listener(result));
        Wait.until(() -> result.get() != null);
        assertEquals(42, result.get());

        // Cleared so that the next wait ends only when the failing call has reported.
        result.set(null);
        MethodRequest<Integer> failing = new MethodRequest.Builder<Integer>().setClass(Integer.class).setMethod("parseInt")
                .addArgument(String.class, "x").build();
        // runInOwnThread makes the call off the test thread. Wait.until keeps the main looper
        // running meanwhile, for any result that gets posted back to it.
        failing.runInOwnThread(listener(result));
        Wait.until(() -> result.get() != null);
        assertTrue(result.get() instanceof NumberFormatException);
    }

    /**
     * Puts either the returned value or the exception into the same reference, so a test can wait
     * for any outcome and then check its type.
     */
    private static ReturnListener<Integer> listener(AtomicReference<Object> result) {
        return new ReturnListener<Integer>() {
            @Override
            public void onReturn(Integer value) {
                result.set(value);
            }

            @Override
            public void onException(Exception e) {
                result.set(e);
            }
        };
    }

    @Test
    public void itemsAreGroupedUnderTheHeaderOfTheirDay() {
        // The three view methods return null because the test reads only counts, items and header
        // positions, never views.
        DateSectionListAdapter adapter = new DateSectionListAdapter(RuntimeEnvironment.getApplication()) {
            @Override
            public View getCustomHeaderView(int position, SectionListItem item, View convertView) {
                return null;
            }

            @Override
            public View getDateHeaderView(Date date, int position, View convertView) {
                return null;
            }

            @Override
            public View getDateItemView(int position, DateSectionItemInterface item, View convertView) {
                return null;
            }
        };
        // The two Monday items share a calendar day nine hours apart, and tuesday falls on the
        // next day.
        DateSectionListAdapter.DateSectionItemInterface monday = () -> new Date(126, 11, 14, 9, 0);
        DateSectionListAdapter.DateSectionItemInterface mondayLater = () -> new Date(126, 11, 14, 18, 0);
        DateSectionListAdapter.DateSectionItemInterface tuesday = () -> new Date(126, 11, 15, 9, 0);
        // Items are given out of order. The adapter yields tuesday's header at 0, tuesday at 1,
        // Monday's header at 2 and Monday's two items at 3 and 4, for a count of 5.
        adapter.addItems(Arrays.asList(tuesday, monday, mondayLater));

        assertEquals(5, adapter.getCount());
        assertTrue(((SectionListItem) adapter.getItem(0)).isSectionHeader());
        // Newest day first: Tuesday's header and item, then Monday's header and its two items.
        assertEquals(tuesday, adapter.getDateItem(1));
        // getHeaderForPosition gives the position of the header that a row belongs to. A header
        // position has no date item, hence null at 2.
        assertEquals(0, adapter.getHeaderForPosition(1));
        assertNull(adapter.getDateItem(2));
        assertEquals(2, adapter.getHeaderForPosition(4));

        // Removing the item at position 4 leaves Monday with one item. Its header stays, and the
        // count drops by one to 4.
        adapter.remove(adapter.getDateItem(4));
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void theFileCacheReadsBackWhatItStoredAndKeepsToItsSize() {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache-test");
        // A cache folder under the app's files directory with a limit of 100. putFile returns the
        // bytes stored, and getFile returns null for a name it no longer holds.
        AnuFileCache cache = new AnuFileCache(folder.getAbsolutePath(), 100);
        assertEquals(80, cache.putFile("a", new byte[80]));
        assertEquals(80, cache.getFile("a").length());
        // After b, the cache holds 80 + 60 = 140, already past 100; nothing is dropped until the
        // next put.
        assertEquals(60, cache.putFile("b", new byte[60]));
        // Over the cap: the next file makes room by dropping the oldest.
        cache.getFile("b").setLastModified(System.currentTimeMillis() + 1000);
        cache.putFile("c", new byte[10]);
        assertNull(cache.getFile("a"));
        assertNotNull(cache.getFile("b"));
        assertEquals(70, cache.getCacheSize());
    }

    /**
     * Empty FlowFragment subclasses, public and static so that the fragment manager can
     * instantiate them and removeFragmentsFromBackStack can match them by class.
     */
    public static class FirstPage extends FlowFragment {
    }

    public static class SecondPage extends FlowFragment {
    }

    @Test
    public void theFlowShowsFragmentsKeepsTheirBackStackAndGoesBack() {
        try (ActivityController<AnuActivity> controller = Robolectric.buildActivity(AnuActivity.class).setup()) {
            AnuActivity activity = controller.get();
            // The controller puts fragments into the activity's content view. It is registered
            // with the activity before the first fragment is shown.
            FragmentFlowController flow = new FragmentFlowController(activity, android.R.id.content);
            activity.setFragmentFlowController(flow);
            FirstPage first = new FirstPage();
            flow.showFragment(first, "first");
            flow.showFragment(new SecondPage(), "second");
            flow.showFragment(new SecondPage(), "third");
            Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SecondPage);
            // Of three shown fragments, the current third one is not counted, so the back stack
            // holds first and second.
            assertEquals(2, flow.getBackStackSize());

            // Removing by class drops the stacked second page but not the showing third one,
            // although it is a SecondPage too. Back then returns to first, and a further back with
            // an empty stack returns false.
            flow.removeFragmentsFromBackStack(SecondPage.class);
            assertEquals(1, flow.getBackStackSize());
            assertTrue(flow.back());
            assertSame(first, flow.getCurrentFragment());
            Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) == first);
            assertFalse(flow.back());
        }
    }

    /** Answers every message with its number plus one. */
    public static class EchoService extends SimpleService {
        /**
         * Replies through the sender's replyTo messenger, so every client message must carry one;
         * a failed send fails the test.
         */
        @Override
        public void handleClientMessage(Message message) {
            try {
                message.replyTo.send(Message.obtain(null, message.what + 1));
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void aBoundServiceAnswersItsMessengerClient() {
        Application app = RuntimeEnvironment.getApplication();
        // As soon as the connection is up, the listener sends a message numbered 41. It records
        // the what of any reply.
        SimpleServiceCommunicator communicator = new SimpleServiceCommunicator(SimpleServiceCommunicator.ServiceConnectionMode.SCM_Remote);
        AtomicReference<Object> answer = new AtomicReference<>();
        communicator.setServiceCommunicatorListener(new SimpleServiceCommunicator.ServiceCommunicatorListener() {
            @Override
            public void onServiceConnected(SimpleServiceCommunicator c) {
                c.sendMessage(Message.obtain(null, 41));
            }

            @Override
            public void onServiceDisconnected(SimpleServiceCommunicator c) {
            }

            @Override
            public void onServiceMessageRecieved(Message message) {
                answer.set(message.what);
            }
        });
        // The platform's part: binding creates the service and hands its binder to the client.
        Intent intent = new Intent(app, EchoService.class).putExtra("connectionType", 1);
        // The service is created and bound by hand, and its binder is registered for this intent.
        // The shadow application then answers a matching bind with that binder and component.
        IBinder binder = Robolectric.buildService(EchoService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, EchoService.class), binder);

        communicator.connect(app, EchoService.class);
        Wait.until(() -> answer.get() != null);
        // EchoService answers 41 + 1 = 42. After disconnect the communicator reports itself
        // unconnected.
        assertEquals(42, answer.get());
        communicator.disconnect(app);
        assertFalse(communicator.isConnected());
    }

    @Test
    public void imagesLoadFromAFileAndFromBytesThroughAnEffectAndComeBackFromTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 80 by 40 px PNG is written to a file and also kept as bytes, so the file path and the
        // byte fetcher decode the same image.
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(app.getFilesDir(), "photo.png");
        Files.write(file.toPath(), png.toByteArray());
        ImageViewLoader loader = new ImageViewLoader();

        ImageView fromFile = new ImageView(app);
        // Fit into a 20 by 20 box; the test checks only that the longer side of the 80 by 40 image
        // ends at 20.
        loader.into(fromFile).apply(new ScaleBitmapEffect(20, 20, ScaleBitmapEffect.ScaleMode.Fit)).loadFile(file.getPath());
        Wait.until(() -> fromFile.getDrawable() instanceof BitmapDrawable);
        Bitmap scaled = ((BitmapDrawable) fromFile.getDrawable()).getBitmap();
        assertEquals(20, Math.max(scaled.getWidth(), scaled.getHeight()));

        ImageView fromBytes = new ImageView(app);
        // A fetcher over raw bytes, keyed "bytes" and without an effect, yields the bitmap at its
        // decoded width of 80.
        loader.into(fromBytes).by(new DataDecodeImageFetcher(png.toByteArray())).load("bytes");
        Wait.until(() -> fromBytes.getDrawable() instanceof BitmapDrawable);
        assertEquals(80, ((BitmapDrawable) fromBytes.getDrawable()).getBitmap().getWidth());

        ImageView again = new ImageView(app);
        // The same file with the same effect is served from the loader's cache straight away. No
        // wait is needed, and the very same Bitmap object comes back.
        loader.into(again).apply(new ScaleBitmapEffect(20, 20, ScaleBitmapEffect.ScaleMode.Fit)).loadFile(file.getPath());
        assertSame(scaled, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void aTimerTaskTicksOnTheMainThreadUntilItsCountdownEnds() {
        List<Long> ticks = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Thread> finishedOn = new AtomicReference<>();
        // A 300 ms countdown ticking every 100 ms. Each tick records the time left, and onFinish
        // records the thread it ran on.
        new AnuTimerTask(300, 100) {
            @Override
            public void onTick(long countDownMillis) {
                ticks.add(countDownMillis);
            }

            @Override
            public void onFinish() {
                finishedOn.set(Thread.currentThread());
            }
        }.start();
        Wait.until(() -> finishedOn.get() != null);
        // onFinish must run on the main looper's thread, and the first tick reports no more than
        // the 300 ms the countdown started with.
        assertSame(Looper.getMainLooper().getThread(), finishedOn.get());
        assertFalse(ticks.isEmpty());
        assertTrue(ticks.get(0) <= 300);
    }

    @Test
    public void anAsyncTaskRunsInTheBackgroundAndPostsItsResult() {
        AtomicReference<String> result = new AtomicReference<>();
        // doInBackground returns "main" if it runs on the main looper. The expected "hello world"
        // therefore shows that it ran on another thread and that onPostExecute delivered its
        // value.
        new AnuAsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... names) {
                return Looper.myLooper() == Looper.getMainLooper() ? "main" : "hello " + names[0];
            }

            @Override
            protected void onPostExecute(String value) {
                result.set(value);
            }
        }.executeAnu("world");
        Wait.until(() -> result.get() != null);
        assertEquals("hello world", result.get());
    }

    @Test
    public void theGalleryOpensAPhotoFromItsGridAndGoesBackToTheGrid() throws Exception {
        try (ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup()) {
            FragmentActivity activity = controller.get();
            ImageGalleryItem[] photos = new ImageGalleryItem[3];
            for (int i = 0; i < photos.length; i++) {
                // Each photo URL is built on the value ensureRunning returns and points at an
                // image the ListingsApiServer serves for listing 1001. The same URL serves as both
                // of the item's addresses.
                String photo = ListingsApiServer.ensureRunning() + "/img/1001/" + (i + 1) + ".png";
                photos[i] = new ImageGalleryItem(photo, photo);
            }
            ImageGalleryFragment4 gallery = new ImageGalleryFragment4();
            gallery.setPhotos(photos);
            // commitNow attaches the gallery synchronously, so its view and grid exist on the next
            // line.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();

            GridView grid = gallery.getView().findViewById(cz.telsavan.imagegallery.R.id.photoGalleryGrid);
            assertEquals(3, grid.getAdapter().getCount());
            // Clicking grid position 2 shows the detail pager, opened on that same photo.
            grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
            ViewPager detail = gallery.getView().findViewById(cz.telsavan.imagegallery.R.id.photoGalleryDetail);
            assertEquals(View.VISIBLE, detail.getVisibility());
            assertEquals(2, detail.getCurrentItem());

            // The first back closes the detail and reports it handled. Once the pager is GONE, a
            // second back is not handled and returns false.
            assertTrue(gallery.onBack());
            Wait.until(() -> detail.getVisibility() == View.GONE);
            assertFalse(gallery.onBack());

            // Recreated after a rotation, the gallery still has its photos.
            controller.recreate();
            ImageGalleryFragment4 restored = (ImageGalleryFragment4) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertEquals(3, ((GridView) restored.getView().findViewById(cz.telsavan.imagegallery.R.id.photoGalleryGrid)).getAdapter().getCount());
        }
    }

    @Test
    public void columnRowsFillUpToTheirColumnCountAndShrinkWhenItemsGo() {
        // Every item gets column type 0 with three columns. The layout id 0 and null column views
        // are enough, because only rows and items are read.
        ColumnListAdapter<Integer> adapter = new ColumnListAdapter<Integer>(RuntimeEnvironment.getApplication(), 0) {
            @Override
            public int getColumnTypeCount() {
                return 1;
            }

            @Override
            public int getColumnCount(int type) {
                return 3;
            }

            @Override
            public int getColumnType(Integer item) {
                return 0;
            }

            @Override
            public View getColumnView(Integer item, int column, View row) {
                return null;
            }
        };
        // Seven items in rows of three give 3 rows: [1 2 3], [4 5 6] and [7].
        adapter.putItems(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        assertEquals(3, adapter.getCount());

        adapter.deleteItem(7);
        adapter.deleteItem(5);
        // The last row had only 7 and goes; the middle row keeps 4 and 6.
        assertEquals(2, adapter.getCount());
        assertEquals(Arrays.asList(1, 2, 3, 4, 6), adapter.getFlatItems());

        // Put in front of 6, past the number of rows: a new row starts before the row of 6.
        adapter.putItem(8, 4);
        // Three rows again, and getFlatItems lists 8 directly before 6.
        assertEquals(3, adapter.getCount());
        assertEquals(Arrays.asList(1, 2, 3, 4, 8, 6), adapter.getFlatItems());
    }

    @Test
    public void pullingTheContentDownReportsItsProgressAndSettlesPastTheHeader() {
        try (ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup()) {
            FragmentActivity activity = controller.get();
            AnuRefreshableLayout layout = new AnuRefreshableLayout(activity);
            // A 100 px first child, whose height the progress is measured against, and a 700 px
            // content child. The layout is measured and laid out at 400 by 800 px by hand because
            // nothing else lays it out in the test.
            layout.addView(new View(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
            layout.addView(new View(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 700));
            activity.setContentView(layout);
            List<String> calls = Collections.synchronizedList(new ArrayList<>());
            layout.setOnRefreshListListener(new AnuRefreshableListView.OnRefreshListListener() {
                @Override
                public void onRefresh() {
                    // The refresh call is recorded but not asserted, since it comes only after the
                    // settle animation, which no frames run here.
                    calls.add("refresh");
                }

                @Override
                public void onReset() {
                }

                @Override
                public void onPullToRefresh(float progress, int offset, boolean canRefresh) {
                    // Each pull callback records its progress as text, so the first and last
                    // values can be compared after the gesture.
                    calls.add(String.valueOf(progress));
                }
            });
            layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 400, 800);

            long t = SystemClock.uptimeMillis();
            // A drag downward from y 10 through moves at 40, 70 and so on up to 400 in 30 px
            // steps, all sharing one down time, then released at 400.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
            for (int y = 40; y <= 400; y += 30) {
                layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
            }
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 400, 0));
            // Progress grows with the pull and passes 1 (the header's height) before the release.
            assertTrue(calls.toString(), Float.parseFloat(calls.get(0)) > 0 && Float.parseFloat(calls.get(0)) < 1);
            assertTrue(calls.toString(), Float.parseFloat(calls.get(calls.size() - 1)) >= 1);
            // Released past the header's height: the content settles below the header (a view animation that
            // the platform's frames run, which then calls onRefresh).
            assertTrue(layout.getChildAt(1).getAnimation() != null);
        }
    }

    @Test
    public void aSelectableTextIsCopiedWholeOnALongClick() {
        Application app = RuntimeEnvironment.getApplication();
        // After setSelectable(true), a long click puts the whole text onto the system clipboard,
        // where the test reads it back.
        AnuTextView text = new AnuTextView(app);
        text.setText("Národní 12, Praha 1");
        text.setSelectable(true);
        text.performLongClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Národní 12, Praha 1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aTappedTabIsReported() {
        try (ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup()) {
            // Tabs are numbered in the order they are added, so MAPA is at position 1. Its view is
            // found by its text and clicked, and the listener must report that position.
            TabBarWidget tabs = new TabBarWidget(controller.get());
            tabs.addTab(new TabBarWidget.Tab("VÝPIS"));
            tabs.addTab(new TabBarWidget.Tab("MAPA"));
            controller.get().setContentView(tabs);
            int[] selected = {-1};
            tabs.setOnTabSelectedListener((position, view) -> selected[0] = position);
            ArrayList<View> map = new ArrayList<>();
            tabs.findViewsWithText(map, "MAPA", View.FIND_VIEWS_WITH_TEXT);
            map.get(0).performClick();
            assertEquals(1, selected[0]);
        }
    }

    @Test
    public void aFloatingButtonIsAnOvalOfItsColourAndSizeRaisedAboveTheContent() {
        Application app = RuntimeEnvironment.getApplication();
        // The attributes are given as text: the colour as ARGB hex and the size as 40, which the
        // button scales by the display density.
        FloatingActionButton button = new FloatingActionButton(app, Robolectric.buildAttributeSet()
                .addAttribute(cz.telsavan.widget.R.attr.anuFabColor, "#ff1e88e5")
                .addAttribute(cz.telsavan.widget.R.attr.anuFabSize, "40").build());
        float density = app.getResources().getDisplayMetrics().density;
        // The background is a RippleDrawable whose first layer is the oval ShapeDrawable, holding
        // the colour and the size.
        android.graphics.drawable.ShapeDrawable oval = (android.graphics.drawable.ShapeDrawable)
                ((android.graphics.drawable.RippleDrawable) button.getBackground()).getDrawable(0);
        assertEquals(0xff1e88e5, oval.getPaint().getColor());
        assertEquals((int) (40 * density), oval.getIntrinsicWidth());
        // The elevation is 5 dp, so the expected pixel value is 5 times the density, with a
        // tolerance of 0.01.
        assertEquals(5 * density, button.getElevation(), 0.01);
    }

    @Test
    public void theChosenStorageIsFoundAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // The list starts with the app's files directory, and at first nothing is selected. After
        // setStorageSelected succeeds on the last entry, findSelectedStorage returns that same
        // path.
        List<AnuStorageManager.StorageInfo> storages = AnuStorageManager.getFilesDirs(app);
        assertEquals(app.getFilesDir().getAbsolutePath(), storages.get(0).path);
        assertNull(AnuStorageManager.findSelectedStorage(app));
        AnuStorageManager.StorageInfo chosen = storages.get(storages.size() - 1);
        assertTrue(AnuStorageManager.setStorageSelected(app, chosen));
        assertEquals(chosen.path, AnuStorageManager.findSelectedStorage(app).path);
    }

    @Test
    public void theSearchViewsSuggestionsShowInTheirFragmentAndAPickIsReported() {
        try (ActivityController<androidx.appcompat.app.AppCompatActivity> controller =
                     Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup()) {
            androidx.appcompat.app.AppCompatActivity activity = controller.get();
            // The search view and the container are stacked in a vertical layout. The container
            // gets its generated id before the helper is built, because the helper takes the id to
            // place the suggestion fragment.
            SearchView search = new SearchView(activity, null);
            FrameLayout container = new FrameLayout(activity);
            container.setId(View.generateViewId());
            android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
            root.setOrientation(android.widget.LinearLayout.VERTICAL);
            root.addView(search);
            root.addView(container);
            activity.setContentView(root);
            AbstractSuggestionProvider provider = new AbstractSuggestionProvider() {
                @Override
                protected List<Suggestion> onSuggestRequested(String query) {
                    // Any query yields the same two suggestions built from it, so typing Brno
                    // gives two list rows.
                    return Arrays.asList(new Suggestion(query + "-město"), new Suggestion(query + "-venkov"));
                }
            };
            SuggestionFragment.SuggestionFragmentHelper helper =
                    new SuggestionFragment.SuggestionFragmentHelper(activity, search, provider, container.getId());
            String[] picked = new String[1];
            helper.setSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionsFound(String query, List<Suggestion> suggestions) {
                    return false;
                }

                @Override
                public void onSuggestionClick(String query, Suggestion suggestion) {
                    picked[0] = suggestion.getTitle();
                }
            });
            search.findViewById(cz.telsavan.search.R.id.searchViewButton).performClick();
            // The suggestion fragment and its list must exist before the text is typed; the test
            // waits for them after the search button is clicked.
            Wait.until(() -> helper.getSuggestionFragment() != null && helper.getSuggestionFragment().getListView() != null);
            ((android.widget.TextView) search.findViewById(cz.telsavan.search.R.id.searchViewInput)).setText("Brno");
            android.widget.ListView list = helper.getSuggestionFragment().getListView();
            Wait.until(() -> list.getAdapter().getCount() == 2);
            // Position 1 is the second suggestion, so the listener receives the -venkov title.
            list.performItemClick(null, 1, 1);
            assertEquals("Brno-venkov", picked[0]);
        }
    }

    /** A header 200 px tall whose lower 50 px (its front part) stay when it moves up. */
    private static View header(android.content.Context context, int frontId) {
        android.widget.LinearLayout header = new android.widget.LinearLayout(context);
        header.setOrientation(android.widget.LinearLayout.VERTICAL);
        // A 150 px upper part that can slide away, then the 50 px front view carrying the given
        // id.
        header.addView(new View(context), new android.widget.LinearLayout.LayoutParams(-1, 150));
        View front = new View(context);
        front.setId(frontId);
        header.addView(front, new android.widget.LinearLayout.LayoutParams(-1, 50));
        return header;
    }

    /**
     * Scrolls the list by the given pixels, then measures and lays out the whole layout again at
     * 400 by 800. That is where the header's translation is read; a scroll of 0 gives the first
     * layout.
     */
    private static void scrollBy(View layout, android.widget.ListView list, int pixels) {
        list.scrollListBy(pixels);
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 800);
    }

    @Test
    public void headersOverAListMoveUpWithItDownToTheirFrontPart() {
        try (ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup()) {
            FragmentActivity activity = controller.get();
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < 60; i++) {
                rows.add("row " + i);
            }
            int front = View.generateViewId();

            AnuHeaderListView headerList = new AnuHeaderListView(activity);
            // Both layouts get the same header shape. AnuHeaderListView takes it through
            // setHeader. AnuHeaderScrollLayout takes it as a child added after the list, with the
            // front view's id set separately.
            headerList.setHeader(header(activity, front), front);
            headerList.getListView().setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
            android.widget.ListView scrollable = new android.widget.ListView(activity);
            AnuHeaderScrollLayout scrollLayout = new AnuHeaderScrollLayout(activity);
            scrollLayout.addView(scrollable);
            scrollLayout.addView(header(activity, front), new FrameLayout.LayoutParams(-1, -2));
            scrollLayout.setHeaderFronView(front);
            scrollable.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));

            // The same checks run on both layouts. After 100 px the header has moved up 100 px.
            // After 300 more, 400 in all, it stops at −150, its 200 px height minus the 50 px
            // front part.
            for (View layout : new View[]{headerList, scrollLayout}) {
                android.widget.ListView list = layout == headerList ? headerList.getListView() : scrollable;
                View movingHeader = layout == headerList ? headerList.getHeaderView() : scrollLayout.getHeaderView();
                activity.setContentView(layout);
                scrollBy(layout, list, 0);
                scrollBy(layout, list, 100);
                assertEquals(-100, movingHeader.getTranslationY(), 0.5);
                scrollBy(layout, list, 300);
                assertEquals(-150, movingHeader.getTranslationY(), 0.5);
            }

            // Over a ScrollView the header does not move, and the layout still measures.
            AnuHeaderScrollLayout overAScrollView = new AnuHeaderScrollLayout(activity);
            overAScrollView.addView(new android.widget.ScrollView(activity));
            overAScrollView.addView(header(activity, front), new FrameLayout.LayoutParams(-1, -2));
            // The ListView passed here is not inside the layout, so scrolling it moves nothing.
            // The header still measures at its full 200 px.
            scrollBy(overAScrollView, new android.widget.ListView(activity), 0);
            assertEquals(200, overAScrollView.getHeaderView().getMeasuredHeight());
        }
    }
}

