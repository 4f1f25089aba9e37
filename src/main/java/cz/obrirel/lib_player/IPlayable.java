package cz.obrirel.lib_player;

import cz.obrirel.lib_player.spl.SuperPlaylist;

/**
 * Predstavuje objekt, ktory sa da prehrat v PlayerView.
 */
public interface IPlayable {
	/**
	 * @return Jednoducha adresa videa.
	 */
	String getSimpleUrl();

	/**
	 * @return SuperPlaylist (vsetky dostupne kvality) pre video.
	 */
	SuperPlaylist getSpl();

	/**
	 * @return Neuplna adresa SPL videa.
	 */
	String getIncompleteSplUrl();

	/**
	 * @return adresa na subtitles videa
	 */
	String getSubtitlesUrl();

	/**
	 * The only setter in the interface; the subtitles address can be replaced after the object
	 * exists.
	 */
	void setSubtitlesUrl(String subtitlesUrl);

	/**
	 * @return dlzka videa
	 */
	long getDuration();
}
