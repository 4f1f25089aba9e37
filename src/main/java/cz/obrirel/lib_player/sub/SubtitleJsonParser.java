/*
 * Decodes a JSON array of subtitle node objects into a JsonSubtitle with a start offset of zero,
 * and keeps the first successful result for every later call.
 */
package cz.obrirel.lib_player.sub;

import android.util.Log;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Decodes a set of subtitles.
class SubtitleJsonParser extends SimpleSubtitleDecoder {
   SubtitleJsonParser() {
      super("JsonDecoder");
   }

   private Subtitle mSubtitle = null;

   @Override
   // The first decoded subtitle is cached and returned on later calls.
   public Subtitle decode(byte[] bytes, int length, boolean reset) {
      // Once a subtitle exists, later input and the reset flag are ignored.
      if(mSubtitle != null) {
         return mSubtitle;
      }
      ArrayList<SubNode> nodes = new ArrayList<>();
      // Decodes the whole array with the platform default charset, regardless of length.
      String strSub = new String(bytes);
      Log.d("SubtitleJsonParser", String.format("parsing this: %s", strSub));
      JSONArray arr = null;
      try {
         arr = new JSONArray(strSub);
      }
      catch (JSONException e) {
         e.printStackTrace();
      }
      // Unparseable input leaves mSubtitle null, so null is returned; elements that fail SubNode
      // construction are skipped.
      if(arr != null) {
         for (int i = 0; i < arr.length(); ++i) {
            try {
               nodes.add(new SubNode((JSONObject) arr.get(i)));
            }
            catch (JSONException e) {
               e.printStackTrace();
            }
         }

         mSubtitle = new JsonSubtitle(nodes, 0);
      }

      return mSubtitle;
   }
}
