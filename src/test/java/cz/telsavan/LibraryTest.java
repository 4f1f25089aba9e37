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
import cz.telsavan.widget.AnuRefreshableLayout;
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
        MethodRequest<Integer> request = new MethodRequest.Builder<Integer>().setClass(Integer.class).setMethod("parseInt")
                .addArgument(String.class, "42").build();
        request.run(listener(result));
        Wait.until(() -> result.get() != null);
        assertEquals(42, result.get());

        result.set(null);
        MethodRequest<Integer> failing = new MethodRequest.Builder<Integer>().setClass(Integer.class).setMethod("parseInt")
                .addArgument(String.class, "x").build();
        failing.runInOwnThread(listener(result));
        Wait.until(() -> result.get() != null);
        assertTrue(result.get() instanceof NumberFormatException);
    }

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
        DateSectionListAdapter.DateSectionItemInterface monday = () -> new Date(126, 11, 14, 9, 0);
        DateSectionListAdapter.DateSectionItemInterface mondayLater = () -> new Date(126, 11, 14, 18, 0);
        DateSectionListAdapter.DateSectionItemInterface tuesday = () -> new Date(126, 11, 15, 9, 0);
        adapter.addItems(Arrays.asList(tuesday, monday, mondayLater));

        assertEquals(5, adapter.getCount());
        assertTrue(((SectionListItem) adapter.getItem(0)).isSectionHeader());
        // Newest day first: Tuesday's header and item, then Monday's header and its two items.
        assertEquals(tuesday, adapter.getDateItem(1));
        assertEquals(0, adapter.getHeaderForPosition(1));
        assertNull(adapter.getDateItem(2));
        assertEquals(2, adapter.getHeaderForPosition(4));

        adapter.remove(adapter.getDateItem(4));
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void theFileCacheReadsBackWhatItStoredAndKeepsToItsSize() {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache-test");
        AnuFileCache cache = new AnuFileCache(folder.getAbsolutePath(), 100);
        assertEquals(80, cache.putFile("a", new byte[80]));
        assertEquals(80, cache.getFile("a").length());
        assertEquals(60, cache.putFile("b", new byte[60]));
        // Over the cap: the next file makes room by dropping the oldest.
        cache.getFile("b").setLastModified(System.currentTimeMillis() + 1000);
        cache.putFile("c", new byte[10]);
        assertNull(cache.getFile("a"));
        assertNotNull(cache.getFile("b"));
        assertEquals(70, cache.getCacheSize());
    }

    public static class FirstPage extends FlowFragment {
    }

    public static class SecondPage extends FlowFragment {
    }

    @Test
    public void theFlowShowsFragmentsKeepsTheirBackStackAndGoesBack() {
        try (ActivityController<AnuActivity> controller = Robolectric.buildActivity(AnuActivity.class).setup()) {
            AnuActivity activity = controller.get();
            FragmentFlowController flow = new FragmentFlowController(activity, android.R.id.content);
            activity.setFragmentFlowController(flow);
            FirstPage first = new FirstPage();
            flow.showFragment(first, "first");
            flow.showFragment(new SecondPage(), "second");
            flow.showFragment(new SecondPage(), "third");
            Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SecondPage);
            assertEquals(2, flow.getBackStackSize());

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
        IBinder binder = Robolectric.buildService(EchoService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, EchoService.class), binder);

        communicator.connect(app, EchoService.class);
        Wait.until(() -> answer.get() != null);
        assertEquals(42, answer.get());
        communicator.disconnect(app);
        assertFalse(communicator.isConnected());
    }

    @Test
    public void imagesLoadFromAFileAndFromBytesThroughAnEffectAndComeBackFromTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(app.getFilesDir(), "photo.png");
        Files.write(file.toPath(), png.toByteArray());
        ImageViewLoader loader = new ImageViewLoader();

        ImageView fromFile = new ImageView(app);
        loader.into(fromFile).apply(new ScaleBitmapEffect(20, 20, ScaleBitmapEffect.ScaleMode.Fit)).loadFile(file.getPath());
        Wait.until(() -> fromFile.getDrawable() instanceof BitmapDrawable);
        Bitmap scaled = ((BitmapDrawable) fromFile.getDrawable()).getBitmap();
        assertEquals(20, Math.max(scaled.getWidth(), scaled.getHeight()));

        ImageView fromBytes = new ImageView(app);
        loader.into(fromBytes).by(new DataDecodeImageFetcher(png.toByteArray())).load("bytes");
        Wait.until(() -> fromBytes.getDrawable() instanceof BitmapDrawable);
        assertEquals(80, ((BitmapDrawable) fromBytes.getDrawable()).getBitmap().getWidth());

        ImageView again = new ImageView(app);
        loader.into(again).apply(new ScaleBitmapEffect(20, 20, ScaleBitmapEffect.ScaleMode.Fit)).loadFile(file.getPath());
        assertSame(scaled, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void aTimerTaskTicksOnTheMainThreadUntilItsCountdownEnds() {
        List<Long> ticks = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Thread> finishedOn = new AtomicReference<>();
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
        assertSame(Looper.getMainLooper().getThread(), finishedOn.get());
        assertFalse(ticks.isEmpty());
        assertTrue(ticks.get(0) <= 300);
    }

    @Test
    public void anAsyncTaskRunsInTheBackgroundAndPostsItsResult() {
        AtomicReference<String> result = new AtomicReference<>();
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
                String photo = ListingsApiServer.ensureRunning() + "/img/1001/" + (i + 1) + ".png";
                photos[i] = new ImageGalleryItem(photo, photo);
            }
            ImageGalleryFragment4 gallery = new ImageGalleryFragment4();
            gallery.setPhotos(photos);
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();

            GridView grid = gallery.getView().findViewById(cz.telsavan.imagegallery.R.id.photoGalleryGrid);
            assertEquals(3, grid.getAdapter().getCount());
            grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
            ViewPager detail = gallery.getView().findViewById(cz.telsavan.imagegallery.R.id.photoGalleryDetail);
            assertEquals(View.VISIBLE, detail.getVisibility());
            assertEquals(2, detail.getCurrentItem());

            assertTrue(gallery.onBack());
            Wait.until(() -> detail.getVisibility() == View.GONE);
            assertFalse(gallery.onBack());
        }
    }

    @Test
    public void columnRowsFillUpToTheirColumnCountAndShrinkWhenItemsGo() {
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
        adapter.putItems(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        assertEquals(3, adapter.getCount());

        adapter.deleteItem(7);
        adapter.deleteItem(5);
        // The last row had only 7 and goes; the middle row keeps 4 and 6.
        assertEquals(2, adapter.getCount());
        assertEquals(Arrays.asList(1, 2, 3, 4, 6), adapter.getFlatItems());
    }

    @Test
    public void pullingTheContentDownReportsItsProgressAndSettlesPastTheHeader() {
        try (ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup()) {
            FragmentActivity activity = controller.get();
            AnuRefreshableLayout layout = new AnuRefreshableLayout(activity);
            layout.addView(new View(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
            layout.addView(new View(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 700));
            activity.setContentView(layout);
            List<String> calls = Collections.synchronizedList(new ArrayList<>());
            layout.setOnRefreshListListener(new AnuRefreshableListView.OnRefreshListListener() {
                @Override
                public void onRefresh() {
                    calls.add("refresh");
                }

                @Override
                public void onReset() {
                }

                @Override
                public void onPullToRefresh(float progress, int offset, boolean canRefresh) {
                    calls.add(String.valueOf(progress));
                }
            });
            layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 400, 800);

            long t = SystemClock.uptimeMillis();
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
}
