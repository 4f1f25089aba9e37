package cz.obrirel.lib_player.sub;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import cz.obrirel.lib_player.IPlayable;
import cz.obrirel.lib_player.PlayerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class SubtitleJsonSource {
   private boolean mPrepared;
   private final Uri mUrl;
   private String mInputString;

   private SubtitleJsonSource(Uri url) {
      this.mUrl = url;
   }

   /**
    * Always returns true; mInputString is filled at most once, guarded by mPrepared, and schemes
    * other than those handled leave it null.
    */
   private boolean prepare() {
      if(mUrl == null || mUrl.toString().isEmpty()) {
         return true;
      }
      if(mPrepared) {
         return true;
      }

      if(mUrl.getScheme() == null || mUrl.getScheme().equals("http") || mUrl.getScheme().equals("https")) {
         // Scheme-less URLs are downloaded over https
         String urlCompleter = "";
         String scheme = mUrl.getScheme();
         if(scheme == null) {
            urlCompleter = "https:";
         }
         try {
            mInputString = downloadSubtitles(urlCompleter + mUrl.toString());
         }
         catch(Exception e) {
            e.printStackTrace();
         }
         mPrepared = true;
      }
      else if(mUrl.getScheme().equals("file")) {
         FileInputStream fs = null;
         try {
            fs = new FileInputStream(mUrl.getPath());
         }
         catch (FileNotFoundException e) {
            e.printStackTrace();
         }
         // A missing file leaves the stream null, which gives an empty string.
         mInputString = stringFromInputStream(fs);
         mPrepared = true;
      }

      return true;
   }

   ///////////
   // Util
   ///////////
   private String downloadSubtitles(String strUrl) throws IOException {
      StringBuilder sb = new StringBuilder();
      URL url = new URL(strUrl);
      URLConnection con = url.openConnection();
      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      try {
         String line;
         while ((line = in.readLine()) != null) {
            // readLine drops the line breaks, so lines are joined without separators.
            sb.append(line);
         }
      }
      finally {
         in.close();
      }
      return sb.toString();
   }

   /** Returns the contents of the {@code InputStream} as a String */
   private static String stringFromInputStream(InputStream stream) {
      if (stream == null) {
         return "";
      }
      final StringBuilder sb = new StringBuilder();
      final char[] buffer = new char[1024];
      int len;
      try {
         InputStreamReader reader = new InputStreamReader(stream);
         while (-1 != (len = reader.read(buffer))) {
            sb.append(buffer, 0, len);
         }
         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
      return sb.toString();
   }

   private static String getSubfileName(PlayerView player, IPlayable playable) {
      // Sum of the two hash codes with int wrap-around, as decimal text; save and clear must
      // derive the same name for the file to match.
      return String.valueOf((playable.getSubtitlesUrl().hashCode() + player.hashCode()));
   }

   public static boolean clearSubtitles(PlayerView player, IPlayable playable) {
      if(playable == null || playable.getSubtitlesUrl() == null) {
         return false;
      }

      final String filename = getSubfileName(player, playable);
      try {
         File f = new File(player.getContext().getApplicationContext().getFilesDir(), filename + ".txt");
         // Returns false when the file does not exist.
         return f.delete();
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }

   public static void saveSubtitlesAsSubripIfNeeded(PlayerView player, IPlayable playable, ISubsReady callback) {
      if(playable.getSubtitlesUrl() == null || playable.getSubtitlesUrl().isEmpty()) {
         // This path calls back synchronously on the caller's thread; every other outcome arrives
         // on the worker thread.
         callback.onSubsReady(playable.getSubtitlesUrl());
         return;
      }
      new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               Uri subsUri = Uri.parse(playable.getSubtitlesUrl());
               SubtitleJsonSource src = new SubtitleJsonSource(subsUri);
               src.prepare();
               SubtitleJsonParser decoder = new SubtitleJsonParser();
               String content = src.mInputString;
               byte[] bytes = content.getBytes();
               // A new decoder is created each time, so no earlier cached subtitle applies.
               JsonSubtitle jsonSubtitle = (JsonSubtitle) decoder.decode(bytes, bytes.length, true);
               if(jsonSubtitle == null) {
                  callback.onSubsReady(playable.getSubtitlesUrl());
                  return;
               }
               String jsonResult = jsonSubtitle.convertToSubrip();
               String filename = getSubfileName(player, playable);
               OutputStreamWriter outputStreamWriter = new OutputStreamWriter(player.getContext().getApplicationContext().openFileOutput(filename + ".txt", Context.MODE_PRIVATE));
               outputStreamWriter.write(jsonResult);
               outputStreamWriter.close();
               // Points at the file just written by openFileOutput in the app's files directory.
               String path = "file://" + player.getContext().getApplicationContext().getFilesDir() + "/" + filename + ".txt";
               callback.onSubsReady(path);
            }
            catch (Exception e) {
               Log.e("Exception", "File write failed: " + e.toString());
               // Null signals failure, which is distinct from passing back the original URL.
               callback.onSubsReady(null);
            }
         }
      }).start();
   }

   public interface ISubsReady {
      void onSubsReady(String url);
   }

}
