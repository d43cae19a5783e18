package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API. The speaker is a device, so a Sound plays nothing. Null data
 * is refused, as on the phone.
 */
public class Sound {
   public static final int FORMAT_TONE = 1;

   public Sound(byte[] data, int type) {
      if(data == null) {
         throw new NullPointerException();
      }
   }

   public void play(int loop) {
   }

   public void stop() {
   }
}
