/*
 * Sends the app's analytics events. setup passes the clients to SznStats, and each log method
 * builds one SznEvent with a fixed name, attaches its arguments as parameters and hands it to
 * SznStats.logEvent. The methods share no state beyond what setup gives to SznStats. Null handling
 * differs by method: logSearch leaves null parameters out, logShowDetail and logCall send the text
 * "null" instead, and the rest pass the nullable value straight to addParam.
 */
package cz.obrirel.sreality.stats

import android.app.Application

import cz.obrirel.stats.SznEvent
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.SznStatsConfig
import cz.obrirel.stats.flurryclient.FlurryStatsClient
import cz.obrirel.stats.wastatsclient.Host
import cz.obrirel.stats.wastatsclient.WAConfig
import cz.obrirel.stats.wastatsclient.WAStatsClient

object StatEvents {

    /**
     * A getter that returns the literal text "null", so a parameter is still sent under its key
     * when its value is missing.
     */
    private val nullValue: kotlin.String get() = "null"

    fun setup(application: Application) {
        // Passes the application, a debug-enabled SznStatsConfig and two clients to
        // SznStats.withClients: a WA client for site "sreality" on the production host with
        // lifecycle events enabled, and a Flurry client.
        SznStats.withClients(
            application,
            SznStatsConfig(debug = true),
            WAStatsClient(
                application,
                WAConfig(
                    site = "sreality",
                    host = Host.Prod(),
                    sendLifecycleEvents = true,
                    useTestingServer = false,
                    debug = false,
                )
            ),
            FlurryStatsClient(application, "YOUR_FLURRY_API_KEY")
        )
    }

    @JvmStatic
    fun logSearch(
        typeOfProperty:String?,
        typeOfTransaction:String?,
        location:String?,
        typeOfLocation:String?,
        page:Int,
        countAds:Int,
        countAdsOnPage:Int,
        sizeOrCategory:String?,
        sortType:String?,
        ids:String?,
        isRealtor:Boolean
    ) {
        val event = SznEvent.createEvent("search")
        // Only non-null strings become parameters, while page, both counts and isRealtor are
        // always added.
        typeOfProperty?.let { event.addParam("typ-nemovitosti", it) }
        typeOfTransaction?.let { event.addParam("typ-transakce", it) }
        location?.let { event.addParam("lokace", it) }
        typeOfLocation?.let { event.addParam("typ-lokace", it) }
        event.addParam("stranka", page)
        event.addParam("celkem-inzeratu", countAds)
        event.addParam("inzeratu-na-stranu", countAdsOnPage)
        // The same value goes under a different key depending on the property type: typeOfProperty
        // "Byty" with sizeOrCategory "2+kk" gives velikost=2+kk, while any other or null
        // typeOfProperty puts it under kategorie.
        sizeOrCategory?.let {
            if ("Byty" == typeOfProperty)
                event.addParam("velikost", it)
            else
                event.addParam("kategorie", it)
        }
        sortType?.let { event.addParam("typ-razeni", it) }
        ids?.let { event.addParam("ids", it) }
        event.addParam("typ-maklere", isRealtor)
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logShowDetail(
        typNemovitosti:String?,
        typeOfTransaction:String?,
        location:String?,
        id:String?,
        sizeOrCategory: String?,
    ) {
        val event = SznEvent.createEvent("inzerat-detail")
        // Unlike logSearch, every parameter is always present here, and a null argument is sent as
        // the text "null".
        event.addParam("typ-nemovitosti", typNemovitosti ?: nullValue)
        event.addParam("typ-transakce", typeOfTransaction ?: nullValue)
        event.addParam("lokace", location ?: nullValue)
        event.addParam("id", id ?: nullValue)
        // This is the same velikost/kategorie split as in logSearch; a null typNemovitosti selects
        // kategorie, and a null sizeOrCategory is still sent as "null".
        if ("Byty" == typNemovitosti)
            event.addParam("velikost", sizeOrCategory ?: nullValue)
        else
            event.addParam("kategorie", sizeOrCategory ?: nullValue)
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logSendContactFormular() {
        SznStats.logEvent(SznEvent.createEvent("poslani-kontaktni-formular"))
    }

    @JvmStatic
    fun logCall(phone:String?) {
        val event = SznEvent.createEvent("volani-z-detailu")
        // A missing phone is sent as "null" rather than left out.
        event.addParam("phone", phone ?: nullValue)
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logSendEmail(to:String?) {
        val event = SznEvent.createEvent("poslani-emailu-z-detailu")
        // to goes to addParam even when it is null, unlike logCall, which substitutes "null".
        event.addParam("to", to)
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logSetDistance(distance:String?) {
        val event = SznEvent.createEvent("nastaveni-distance-hledani")
        event.addParam("distance-km", distance)
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logShare(to:String?) {
        val event = SznEvent.createEvent("sdileni-inzeratu")
        event.addParam("sdieni-pres", to)
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logShowSaved(countSavedSearches:Int) {
        val event = SznEvent.createEvent("zobrazeni-ulozene-hledani")
        event.addParam("pocet-ulozenych-hledani", countSavedSearches)
        SznStats.logEvent(event)
    }

    /**
     * The gallery, video and other parameterless events below carry only their name.
     */
    @JvmStatic
    fun logShowGallery() {
        val event = SznEvent.createEvent("zobrazit-galerii-inzeratu")
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logShowVideo() {
        val event = SznEvent.createEvent("zobrazit-video-inzeratu")
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logShowFavourite() {
        val event = SznEvent.createEvent("zobrazeni-oblibene-inzeraty")
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logShowLastSearch() {
        val event = SznEvent.createEvent("zobrazeni-posledniho-hledani")
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logSort(sortType: String?) {
        val event = SznEvent.createEvent("zmena-razeni")
        event.addParam("typ-razeni", sortType)
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logAddNote() {
        SznStats.logEvent(SznEvent.createEvent("pridani-poznamky-v-detailu"))
    }

    @JvmStatic
    fun logShowMap() {
        SznStats.logEvent(SznEvent.createEvent("zobrazeni-mapy-ve-vypisu"))
    }

    @JvmStatic
    fun logShowMapFromDetail() {
        SznStats.logEvent(SznEvent.createEvent("zobrazeni-mapy-v-detailu"))
    }

    @JvmStatic
    fun logShowDetailFromMap() {
        SznStats.logEvent(SznEvent.createEvent("zobrazeni-detailu-z-mapy"))
    }

    @JvmStatic
    fun logDetailBannerSeller() {
        val event = SznEvent.createEvent("makler_detail")
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logShowBannerSellerInList() {
        val event = SznEvent.createEvent("zobrazeni-maklere-ve-vypisu")
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logShowAttractiveOffer() {
        val event = SznEvent.createEvent("zobrazeni-atraktivni-nabidky-na-HP")
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logClickToAttractiveOffer() {
        val event = SznEvent.createEvent("klik-na-atraktivni-nabidku")
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logClickToRegionTip() {
        val event = SznEvent.createEvent("klik-na-region-tip")
        SznStats.logEvent(event)
    }

    @JvmStatic
    fun logShowAdverts() {
        SznStats.logEvent(SznEvent.createEvent("showAdverts"))
    }
}
