package cz.obrirel.lib_player;

import cz.obrirel.lib_player.advert.Advert;
import cz.obrirel.lib_player.advert.IAdListener;
import cz.obrirel.lib_player.spl.QualityType;

/**
 * Interface pro zachytavani udalosti z playeru - signalizace o zacatku / konci prehravani, zastaveni..
 */
public interface IPlayerEvents extends IAdListener {
	/**
	 * Zalogovani o zahajeni videa.
	 * Tato udalost predchazi onVideoPlaybackStarted()
	 *
	 * @param mediaAsset Adresa videa, poradi ostatnim parametrum.
	 */
	void onVideoStarted(PlayerMedia mediaAsset);

	/**
	 * Zalogovani o zmene pozice v souboru.
	 *
	 * @param mediaAsset Adresa videa.
	 * @param oldPosition Pozice pred zmenou.
	 * @param newPosition Pozice po zmene.
	 */
	void onVideoSeek(PlayerMedia mediaAsset, long oldPosition, long newPosition);

	/**
	 * Zalogovani o zahajeni prehravani. Pokud je pozice v ms 0, je tato udalost ignorovana.
	 * Pokud je pozice > 0 je tato udalost poslana po onVideoStarted()
	 *
	 * @param media Adresa videa, poradi ostatnim parametrum.
	 * @param position Aktualni pozice v ms.
	 */
	void onVideoPlaybackStarted(PlayerMedia media, long position);

	/**
	 * Udalost o zachyceni prehrani nejakeho useku ze souboru. Tato udalost se posila vzdy pri zastaveni prehravani
	 * videa. Toto pozastveni prehravani muze byt vyvolane user acktionem anebo posunem na jinou pozici v souboru.
	 *
	 * @param mediaAsset Adresa videa.
	 * @param start Pozice v ms, kde bylo pokracovane v prehravani.
	 * @param end Pozice v ms, kde bylo zastaveno prehravani.
	 */
	void onVideoPartPlayed(PlayerMedia mediaAsset, long start, long end);

	/**
	 * Udalost o zastaveni prehravani ve videu. Tato udalost muze byt vyvolana v dusledku ukonceni prehravani,
	 * ukonceni aplikace atd.
	 *
	 * @param media Adresa videa.
	 * @param position Pozice v ms, kde bylo zastaveno prehravani.
	 */
	void onVideoPlaybackStopped(PlayerMedia media, long position);

	/**
	 * Udalost o zachyceni ukonceni videa. Tato udalost casove sousedi s onVideoPlaybackStopped().
	 *
	 * @param mediaAsset Adresa videa.
	 */
	void onVideoFinished(PlayerMedia mediaAsset);

	/**
	 * Udalost o zachyceni progresu v prehravani videa. Tato udalost se generuje periodicky pri behu playeru.
	 *
	 * @param mediaAsset Adresa videa.
	 * @param position Pozice v ms, kde se prave nachazi prehravane video.
	 * @param duration Aktualni delka videa.
	 */
	void onVideoProgress(PlayerMedia mediaAsset, long position, long duration);

	/**
	 * Ozanmeni o kliku na viewport video prehravace. Muze sloužit k ovladani viditelnosti elementu UI prehravace apod.
	 */
	void onPlayerSurfaceClicked();

	/**
	 * Ozanmeni o kliku na tlacitko settings.
	 */
	void onSettingsClicked();

	/**
	 * Ozanmeni o kliku na tlacitko play/pause.
	 */
	void onPlayPauseClicked();

	/**
	 * @param forceFullscreen pokud zapinam/vypinam fullscreen manualne
	 */
	void onForceFullscreenChange(boolean forceFullscreen);

	/**
	 * Ozanmeni o kliku na cast button.
	 */
	void onCastClicked();

	/**
	 * Oznameni o zmene Cast rout (routeCount == 0 ~ zadna route neni, >0 pocet rout k dispozici)
	 */
	void onCastRouteChanged(int route);

	/**
	 * Zmenena kvalita videa.
	 *
	 * @param qualityType Kvalita videa.
	 */
	void onQualityChanged(QualityType qualityType);

	/**
	 * Pri zapnuti / vypnuti titulku.
	 *
	 * @param urlSet Zda jsou titulky zapnute nebo vypnute.
	 */
	void onSubtitlesChanged(boolean urlSet);

	/**
	 * Je nastaven dataSaver
	 *
	 * @param enabled Zda je dataSaver zapnuty.
	 */
	void onDataSaverToggled(boolean enabled);

	/**
	 * Je zavren dialog nastaveni.
	 *
	 * @param index Zavreny fragment.
	 */
	void onDialogClosed(int index);

	/**
	 * Oznameni o chybe, kdy je vypnut player.
	 *
	 * @param playerMedia Prehravane video.
	 * @param advert Prehravana reklama.
	 * @param e Vznikla chyba.
	 */
	void onMediaError(PlayerMedia playerMedia, Advert advert, Exception e);
}
