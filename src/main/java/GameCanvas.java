/*
 * Runs the game on its own thread. Each pass updates state through GameUtil.updateScreen while
 * holding the canvas lock, then repaints, waits for the paint to finish and sleeps out the rest of
 * an 83 ms slot. startLoop and stopLoop start and end that thread through loopThread, and pause
 * and resumeLoop gate it through paused. hideNotify and showNotify call those when the screen is
 * hidden or shown. Key events are folded into the static keys bitmask, which the player's input
 * reads.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static int keys;
   /**
    * run() keeps looping only while this field is its own thread, so a later startLoop or a
    * stopLoop makes an older loop exit.
    */
   private static volatile Thread loopThread;
   private static volatile boolean paused;

   public final synchronized void startLoop() {
      loopThread = new Thread(this);
      loopThread.start();
   }

   public final synchronized void stopLoop() {
      // Clearing loopThread ends run(), and notifyAll wakes it if it is waiting.
      loopThread = null;
      synchronized(this) {
         this.notifyAll();
      }

   }

   public final synchronized void pause() {
      paused = true;
   }

   public final synchronized void resumeLoop() {
      paused = false;
      synchronized(this) {
         this.notifyAll();
      }

   }

   public final synchronized void paint(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      GameUtil.paint(graphics);
   }

   public final void run() {
      Thread current = Thread.currentThread();

      while(current == loopThread) {
         // The wait also rechecks loopThread, so the notifyAll in stopLoop can end a paused loop.
         while(paused && current == loopThread) {
            try {
               synchronized(this) {
                  this.wait();
               }
            } catch (Exception ignored) {
            }
         }

         if(!paused) {
            long start = System.currentTimeMillis();
            synchronized(this) {
               GameUtil.updateScreen();
            }

            // If stopLoop ran during the update, this frame is not painted.
            if(current != loopThread) {
               return;
            }

            this.repaint();
            // serviceRepaints blocks until paint returns, so the measured time includes drawing; a
            // 50 ms frame then waits 33 ms more.
            this.serviceRepaints();
            long now = System.currentTimeMillis();
            long elapsed = now - start;
            // Frames shorter than 83 ms wait out the rest of the slot.
            if(elapsed < 83L) {
               try {
                  synchronized(this) {
                     this.wait(83L - elapsed);
                  }
               } catch (Exception ignored) {
               }
            } else {
               Thread.yield();
            }
         }
      }

   }

   public static final int mapKeyBits(int keyCode) {
      int action = GameUtil.gameCanvas.getGameAction(keyCode);
      int bits;
      // UP, DOWN, RIGHT, LEFT and FIRE map to bits 1, 2, 8, 4 and 16. Keys '1' and '3' map to 32
      // and 64.
      if(action == UP) {
         bits = 1;
      } else if(action == DOWN) {
         bits = 2;
      } else if(action == RIGHT) {
         bits = 8;
      } else if(action == LEFT) {
         bits = 4;
      } else if(action == FIRE) {
         bits = 16;
      } else if(keyCode == KEY_NUM1) {
         bits = 32;
      } else if(keyCode == KEY_NUM3) {
         bits = 64;
      } else {
         bits = 0;
      }

      return bits;
   }

   public final synchronized void keyPressed(int keyCode) {
      // Codes -6 and -7 skip the bit mapping and reach handleKeyPress as 0 and 1.
      if(keyCode == -6) {
         GameUtil.handleKeyPress(0);
      } else if(keyCode == -7) {
         GameUtil.handleKeyPress(1);
      } else {
         keys |= mapKeyBits(keyCode);
         GameUtil.handleNavigation(keyCode);
      }

   }

   public final void keyReleased(int keyCode) {
      // Clears only this key's bits; a key that maps to 0 changes nothing.
      keys &= ~mapKeyBits(keyCode);
   }

   public final void hideNotify() {
      this.pause();
      GameUtil.stopAllSounds();
   }

   public final void showNotify() {
      this.resumeLoop();
   }
}
