package cz.obrirel.libmapy.mapmodule;

import cz.obrirel.libmapy.location.AnuLocation;

/** What a popup on the map says and where: its texts, an icon resource and what it stands for. */
public class PopupDescription {
    public final AnuLocation location;
    public final int iconRes;
    public final String title;
    public final String subtitle;
    public final String subtitle2;
    public final Object payload;

    public PopupDescription(AnuLocation location, int iconRes, String title, String subtitle, String subtitle2,
                            Object payload) {
        this.location = location;
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subtitle;
        this.subtitle2 = subtitle2;
        this.payload = payload;
    }
}
