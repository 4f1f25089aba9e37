/*
 * Implements ExoPlayer's Subtitle over a list of SubNode entries whose times are relative to
 * startTimeUs. The constructor precomputes a sorted array of distinct start and end times that
 * tells the player where cues may change. getCues scans the nodes directly for the one that covers
 * the requested time. convertToSubrip renders the same nodes as SubRip text.
 */
package cz.obrirel.lib_player.sub;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

class JsonSubtitle implements Subtitle {
   private final ArrayList<SubNode> mNodes;
   private final long[] mEventTimes;
   private final long startTimeUs;

   JsonSubtitle(ArrayList<SubNode> nodes, long startTimeUs) {
      mNodes = nodes;
      this.startTimeUs = startTimeUs;
      // Must come after mNodes is assigned, because the event times are derived from it.
      mEventTimes = getEventTimes();
   }

   @Override
   public int getNextEventTimeIndex(long timeUs) {
      // Example: events [0, 2000, 5000]: relative 2000 is found at 1 and gives 2; 3000 gives
      // insertion point 2; 6000 gives 3, which is out of range, so -1.
      int index = Arrays.binarySearch(mEventTimes, timeUs - startTimeUs);
      index = index >= 0 ? index + 1 : ~index;
      return index < mEventTimes.length ? index : -1;
   }

   @Override
   public int getEventTimeCount() {
      return mEventTimes.length;
   }

   @Override
   public long getEventTime(int i) {
      // Converts the stored relative time back to absolute.
      return mEventTimes[i] + startTimeUs;
   }

   @Override
   public List<Cue> getCues(long timeUs) {
      StringBuilder sb = new StringBuilder();
      getText(timeUs, sb);
      String cuyesString = sb.toString();
      // Always exactly one cue, with empty text when no node covers the time.
      Cue subtitle = new Cue(cuyesString);
      ArrayList<Cue> imHonestLyThinkIShouldResearchThisBetter = new ArrayList<>();
      imHonestLyThinkIShouldResearchThisBetter.add(subtitle);
      return imHonestLyThinkIShouldResearchThisBetter;
   }

   ////////////////////////
   // Helper
   ////////////////////////
   private long[] getEventTimes() {
      TreeSet<Long> eventTimes = new TreeSet<>();
      // getNode looks nodes up by their own times, so these events only mark where the cues may
      // change.
      getEventTimes(eventTimes);
      long[] arr = new long[eventTimes.size()];
      int i = 0;
      for(Long l : eventTimes) {
         arr[i++] = l;
      }
      return arr;
   }

   /* Collects start and end times of all nodes; a duplicate time is shifted by one */
   private void getEventTimes(TreeSet<Long> eventTimes) {
      for(SubNode node : mNodes) {
         long start = node.getStartTimeRelative();
         long end = node.getEndTimeRelative();
         if(start != -1) {
            // Example: two nodes both starting at 1000 produce events 1000 and 1001; a time of -1
            // marks an absent value and is skipped.
            if(eventTimes.contains(start)) {
               ++start;
            }
            eventTimes.add(start);
         }
         if(end != -1) {
            if(eventTimes.contains(end)) {
               ++end;
            }
            eventTimes.add(end);
         }
      }
   }

   private void getText(long timeUs, StringBuilder sb) {
      SubNode subNode = getNode(timeUs);
      if(subNode != null) {
         sb.append(subNode.getContent());
      }
   }

   private SubNode getNode(long timeUs) {
      SubNode node = null;
      {
         /* timeUs is absolute time so convert it to relative */
         long t = timeUs - startTimeUs;

         // A node covers its start up to, but not including, its end; the first such node wins.
         for(SubNode n : mNodes) {
            if(n.getStartTimeRelative() <= t && t < n.getEndTimeRelative()) {
               node = n;
               break;
            }
         }
      }
      return node;
   }

   ////////////////////////
   // Public Utilities
   ////////////////////////
   String convertToSubrip() {
      StringBuilder sb = new StringBuilder();
      // Formatting in UTC makes the epoch-based Date print as elapsed time.
      DateFormat df = new SimpleDateFormat("HH:mm:ss,SSS");
      df.setTimeZone(TimeZone.getTimeZone("UTC"));
      for(int i = 0; i < mNodes.size(); ++i) {
         SubNode node = mNodes.get(i);
         // Cue numbering starts at 0.
         sb.append(i);
         sb.append("\n");
         // Microseconds become milliseconds, for example 61500000 becomes 61500 and prints as
         // 00:01:01,500.
         sb.append(df.format(new Date(node.getStartTimeRelative() / 1000)));
         sb.append(" --> ");
         sb.append(df.format(new Date(node.getEndTimeRelative() / 1000)));
         sb.append("\n");
         sb.append(node.getContent());
         sb.append("\n");
         sb.append("\n");
      }
      return sb.toString();
   }
}
