/*
 * These tests run the app's data layer against the ListingsApiServer that Servers.start launches:
 * the list and cluster providers, the detail and filter parsers, the HTTP status checks and
 * BaseTask. Requests go through the application's authorized OkHttp client, and each test blocks
 * on the Single so answers are read synchronously. get chains a check for status 200, JSON parsing
 * and conversion to an AnucStruct. The expected counts and values follow the data that server
 * holds.
 */
package cz.obrirel.sreality.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.Servers;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.BannerSeller;
import cz.obrirel.sreality.data.BaseObject;
import cz.obrirel.sreality.data.Cluster;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.data.Realty;
import cz.obrirel.sreality.data.RealtyDetail;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.net.provider.ClustersProvider;
import cz.obrirel.sreality.net.provider.RealtyListProvider;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The data layer against the listings API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListingsApiTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Servers.start();
    }

    private static SrealityApplication app() {
        return (SrealityApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Blocks the calling thread until the answer is parsed. If any step in the chain throws,
     * blockingGet rethrows that error into the test.
     */
    private static AnucStruct get(String path) {
        return OkHttpRx.get(app().getAuthorizedHttpClient(), AnucDefine.URL + path)
                .map(OkHttpRxExtensions.checkHttpStatus200())
                .map(OkHttpRx.asJsonObject())
                .map(JsonAnucStruct::fromJsonObject)
                .blockingGet();
    }

    @Test
    public void listGivesTheFilteredPage() {
        RealtyListProvider.Result flats = new RealtyListProvider().getRealtyList(app(),
                AnucDefine.URL + "/cs/v2/estates?category_main_cb=1&category_type_cb=1&locality_region_id=10&sort=1",
                "estates").blockingGet();
        // resultSize is the total the server reports for the query, not the number of entries on
        // this page.
        assertEquals(9, flats.resultSize);
        long lastPrice = 0;
        // The first page ends with the banner of a broker.
        assertTrue(flats.realties.remove(flats.realties.size() - 1) instanceof BannerSeller);
        // With the banner removed, every entry must be a Realty. Prices must never fall from one
        // entry to the next, starting from 0.
        for (BaseObject o : flats.realties) {
            Realty realty = (Realty) o;
            assertTrue(realty.getName().startsWith("Prodej bytu"));
            assertTrue(realty.getPrice() >= lastPrice);
            lastPrice = realty.getPrice();
        }
        assertNotNull(flats.space);
        assertEquals("1", flats.filterItems.get("category_main_cb")[0]);

        // Page 2 at 20 per page of the 26 matching listings holds the remaining 26 − 20 = 6. No
        // banner is counted in that page's entries.
        RealtyListProvider.Result second = new RealtyListProvider().getRealtyList(app(),
                AnucDefine.URL + "/cs/v2/estates?page=2&per_page=20", "estates").blockingGet();
        assertEquals(26, second.resultSize);
        assertEquals(6, second.realties.size());
    }

    @Test
    public void clustersLieInsideTheBox() {
        // The box spans longitude 14.2 to 14.6 and latitude 49.9 to 50.2. Every returned cluster
        // must lie strictly inside the longitude range, and at least one must be returned.
        ClustersProvider.ClustersResult prague = new ClustersProvider().getClusters(app(), AnucDefine.URL
                + "/cs/v2/clusters?leftBottomBounding=14.2|49.9&rightTopBounding=14.6|50.2&zoom=8", 8).blockingGet();
        int adverts = 0;
        for (Cluster cluster : prague.clusters) {
            assertTrue(cluster.getLocation().getLongitude() > 14.2 && cluster.getLocation().getLongitude() < 14.6);
            adverts += cluster.isFinal() ? 1 : 0;
        }
        assertFalse(prague.clusters.isEmpty());
        // The same box asked for at zoom 16 must split into more clusters than at zoom 8.
        ClustersProvider.ClustersResult close = new ClustersProvider().getClusters(app(), AnucDefine.URL
                + "/cs/v2/clusters?leftBottomBounding=14.2|49.9&rightTopBounding=14.6|50.2&zoom=16", 16).blockingGet();
        assertTrue(close.clusters.size() > prague.clusters.size());
        
    }

    @Test
    public void detailParsesWithSellerImagesAndMap() {
        // getDetailFromStruct is fed the parsed AnucStruct directly, so this test checks the
        // parser without any detail screen.
        RealtyDetail detail = RealtyDetail.getDetailFromStruct(get("/cs/v2/estates/1002?include_url=1"));
        assertEquals("1002", detail.id);
        assertEquals("Petr Dvořák", detail.seller.name);
        assertEquals(4, detail.imageGalleryItems.length);
        assertEquals(15, detail.mapZoom);
        assertTrue(detail.shareLink.startsWith(AnucDefine.HOST));
    }

    @Test
    public void filtersAnswerBuildsTheFilter() {
        Filter filter = Filter.createFromAnucStruct(get("/cs/v2/filters"));
        // The price item is looked up in the item map for category values 1 and 1, and it must be
        // of the interval type.
        FilterItem price = filter.getFilterItems("1", "1").get("price");
        assertEquals("interval", price.getType());
        assertEquals("Byty", filter.getLinkedFilterItem("category_main_cb").getValue("1").getName());
    }

    @Test
    public void errorStatusFailsTheSingle() {
        // Listing 1018 answers with status 410. checkHttpStatus turns that into an
        // HttpStatusException carrying the status. ignoreElement with blockingGet then returns the
        // error instead of throwing it.
        Throwable error = OkHttpRx.get(app().getAuthorizedHttpClient(), AnucDefine.URL + "/cs/v2/estates/1018")
                .map(OkHttpRxExtensions.checkHttpStatus())
                .map(OkHttpRx.asJsonObject())
                .ignoreElement().blockingGet();
        assertEquals(410, ((OkHttpRxExtensions.HttpStatusException) error).status);
    }

    @Test
    public void baseTaskRunsThroughTheAnucConfiguration() throws Exception {
        AtomicReference<AnucStruct> result = new AtomicReference<>();
        // The listener only stores a successful struct; a failure leaves the reference empty, and
        // the assertion below then fails.
        BaseTask task = new BaseTask(AnucDefine.URL + "/cs/v2/estate-iterator/1?category_main_cb=1");
        task.setOnTaskListener(new BaseTask.OnTaskListener() {
            @Override
            public void onTaskSuccess(AnucStruct struct) {
                result.set(struct);
            }

            @Override
            public void onTaskFail() {
            }
        });
        task.execute(AnucDefine.getConfig());
        // Alternates a 50 ms sleep with running the main looper's queued work, up to 100 times
        // (about 5 s), and stops as soon as a struct has arrived.
        for (int i = 0; i < 100 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.get().getStruct("_embedded").getStruct("next"));
        assertNotNull(result.get().getStruct("_links").getStruct("prev"));
    }
}
