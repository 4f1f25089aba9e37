package cz.obrirel.lib_player.sub;

import org.json.JSONException;
import org.json.JSONObject;

/** One subtitle: its text and when it shows, from "start" and "end" in milliseconds (µs here, -1 when absent). */
class SubNode {

    private final long mStartUs;
    private final long mEndUs;
    private final String mContent;

    SubNode(JSONObject json) throws JSONException {
        mContent = json.getString("text");
        mStartUs = json.has("start") ? json.getLong("start") * 1000 : -1;
        mEndUs = json.has("end") ? json.getLong("end") * 1000 : -1;
    }

    long getStartTimeRelative() {
        return mStartUs;
    }

    long getEndTimeRelative() {
        return mEndUs;
    }

    String getContent() {
        return mContent;
    }
}
