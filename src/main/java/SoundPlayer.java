/*
 * Plays one named resource track at a time through a Mobile Media API Player. play acts only when
 * sound is on, the name differs from currentTrack and no player exists; it then loads "/name.mid"
 * with the MIME type at typeIndex, starts it and records the name. stopPlayer releases the player
 * and clears currentTrack, and must run before another track can start.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
   String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
   ByteArrayInputStream trackStream;
   Player player;
   String currentTrack = "";
   boolean failed;

   public SoundPlayer() {
   }

   public void playSound(String name, boolean loop, int typeIndex) {
      this.play(name, loop, typeIndex);
   }

   public boolean isPlaying() {
      // Realized or prefetched players count as not playing.
      return this.player != null && this.player.getState() == Player.STARTED;
   }

   public void loadPlayer(String name, boolean loop, int typeIndex) {
      try {
         // The path ends in .mid whatever typeIndex picks; a missing resource leaves player null,
         // and play then does nothing.
         InputStream stream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
         if (stream != null) {
            this.player = Manager.createPlayer(stream, this.mimeTypes[typeIndex]);
            this.player.realize();
            if (loop) {
               // A loop count of -1 repeats the track without end.
               this.player.setLoopCount(-1);
            }
         }

         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void play(String name, boolean loop, int typeIndex) {
      if (MainCanvas.soundOn) {
         if (!this.currentTrack.equals(name)) {
            if (this.player == null) {
               this.stopPlayer();
               this.loadPlayer(name, loop, typeIndex);

               try {
                  if (this.player != null) {
                     this.player.realize();
                     this.player.prefetch();
                     this.player.start();
                     this.currentTrack = name;
                  }

                  return;
               } catch (Exception e) {
                  // On a start error the player stays set, so play does nothing until stopPlayer
                  // runs.
                  this.failed = true;
                  e.printStackTrace();
               }
            }

         }
      }
   }

   public void stopPlayer() {
      try {
         if (this.player != null) {
            this.player.stop();
            this.player.deallocate();
            this.player.close();
            this.player = null;
            this.currentTrack = "";
            System.gc();
         }
      } catch (Exception e) {
      }

   }
}
