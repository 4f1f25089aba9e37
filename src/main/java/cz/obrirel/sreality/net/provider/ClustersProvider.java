/*
 * Downloads cluster data with the application's authorized HTTP client, checks the HTTP status,
 * parses the body as JSON into an AnucStruct and turns it into a ClustersResult. The result holds
 * every cluster built from the "clusters" array plus the bounding corners from
 * "leftBottomBounding" and "rightTopBounding". offerType is passed through to Cluster.create for
 * each entry.
 */
package cz.obrirel.sreality.net.provider;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.Cluster;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for downloading clusters.
 */
public class ClustersProvider {

    public Single<ClustersResult> getClusters(final SrealityApplication app, final String url,
                                              final int offerType) {
        return OkHttpRx.get(app.getAuthorizedHttpClient(), url)
                .map(OkHttpRxExtensions.checkHttpStatus())
                .map(OkHttpRx.asJsonObject())
                .map(JsonAnucStruct::fromJsonObject)
                .map(struct -> ClustersProvider.this.parseResult(struct, offerType));

    }

    /**
     * A missing bounding struct leaves that corner null, while a missing lat or lon inside one
     * defaults to 0.0; altitude is always 0. Entries that are not structs, and null results from
     * Cluster.create, are skipped. A single entry may add several clusters because create returns
     * a list.
     */
    private ClustersResult parseResult(AnucStruct struct, int offerType) {
        AnuLocation lb = null, rb = null;

        AnucStruct lbs = struct.getStruct("leftBottomBounding", null);
        if (lbs != null) {
            lb = AnuLocation.createLocationFromWGS(
                    lbs.getDouble("lat", 0.0), lbs.getDouble("lon", 0.0), 0.0F);
        }

        AnucStruct rts = struct.getStruct("rightTopBounding", null);
        if (rts != null) {
            rb = AnuLocation.createLocationFromWGS(
                    rts.getDouble("lat", 0.0), rts.getDouble("lon", 0.0), 0.0F);
        }

        final List<Cluster> result = new ArrayList<>();
        AnucArray clusters = struct.getArray("clusters", null);
        if (clusters != null) {
            for (int i = 0; i < clusters.getLength(); i++) {
                AnucStruct cluster = clusters.getStruct(i, null);
                if (cluster != null) {
                    List<Cluster> new_clusters = Cluster.create(cluster, offerType);

                    if (new_clusters != null) {
                        result.addAll(new_clusters);
                    }
                }
            }
        }

        // The cluster list is never null, only empty when the "clusters" array is missing or
        // yields nothing.
        return new ClustersResult(result, lb, rb);
    }

    /**
     * Immutable holder. Either corner may be null when the response omits its bounding struct.
     */
    public static class ClustersResult {
        public final List<Cluster> clusters;
        public final AnuLocation leftBottom;
        public final AnuLocation rightTop;

        public ClustersResult(List<Cluster> clusters, AnuLocation leftBottom, AnuLocation rightTop) {
            this.clusters = clusters;
            this.leftBottom = leftBottom;
            this.rightTop = rightTop;
        }

    }
}
