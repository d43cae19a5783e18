/*
 * Plays mission 1 and the last mission through key presses and direct calls into the running game,
 * checking the summary, defeat, dialogues, scripts with spawn blocks, delayed spawns, hits, holos,
 * resuming and the final win. Most tests enter the level with Phone.enterLevel and then hand
 * control to Phone.play, which keeps pressing keys until a condition on the game's fields holds.
 * Some steps skip play by calling game methods such as addScore, reduceGauge, spawnParticle and
 * resolveParticleHits through reflection under the canvas lock. Restarts check what was stored:
 * unlocked missions, high scores and the Gadżety row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 9 to 14 and the rules of play under them, on mission 1 in the headless emulator. */
public class PlayTest extends PhoneTest {
   /** Walks right until the next dialogue is up. */
   private void walkToDialogue() throws Exception {
      // RIGHT stays held until textLines is set, then is released so the player stands still
      // through the dialogue.
      this.phone.hold(Phone.RIGHT);
      this.phone.waitFor("a dialogue", () -> this.phone.get("textLines") != null);
      this.phone.release(Phone.RIGHT);
   }

   @Test
   public void missionOnePlaysToTheSummaryWhichUnlocksMissionTwo() throws Exception {
      this.phone.enterLevel();
      // play keeps going until the summary, screen 9, is current.
      this.phone.play(() -> this.phone.screenReady(9));
      assertEquals("Podsumowanie", this.phone.get("messageText"));
      int hits = this.number("hitCount");
      int shots = this.number("shotCount");
      // At least one shot hit and at least one missed, so the accuracy checked next lies strictly
      // between 0 and 100.
      assertTrue(hits > 0 && hits < shots);
      String text = (String)this.phone.get("scrollText");
      // Accuracy is an integer percentage rounded down, multiplying before dividing: 7 hits in 9
      // shots gives 700 / 9 = 77%.
      assertTrue(text, text.startsWith("Misja zakończona sukcesem\nCelność: " + hits * 100 / shots + "%\nPunkty: "));

      // Paging on from the summary goes straight to the next briefing, Misja 2, without the menu.
      this.phone.pageTo(8);
      assertEquals("Misja 2", this.phone.get("messageText"));
      this.phone.restart();
      // unlockedMissions 1, read after the restart, gives a mission list of two rows, so Misja 2
      // stays open.
      assertEquals(1, this.number("unlockedMissions"));
   }

   @Test
   public void aDefeatShowsPorazkaThenAScoreThatEntersTheTableIsStored() throws Exception {
      this.phone.enterLevel();
      // 300 points are added directly, then reduceGauge takes 400 from the player, at least its
      // starting gauge as the hit test's gauge below 400 shows, which ends the level in defeat on
      // screen 11.
      this.phone.call("addScore", 300);
      this.phone.invoke(this.phone.player(), "reduceGauge", 400);
      this.phone.waitForScreen(11);
      assertEquals("Porażka", this.phone.get("messageText"));
      // With a score that enters the table, the right soft key goes from screen 12 to the high
      // scores, screen 10; with no score, as in the ten-defeat test, it goes to the title instead.
      this.phone.pressTo(Phone.RIGHT_SOFT, 12);
      this.phone.pressTo(Phone.RIGHT_SOFT, 10);
      assertEquals("Wyniki", this.phone.get("messageText"));
      this.phone.restart();
      // 300 beats only the last default, 250, so it takes the third place with the name A that
      // enterLevel stored.
      assertEquals(300, ((int[])this.phone.get("highScores"))[2]);
      assertEquals("A", ((String[])this.phone.get("highScoreNames"))[2]);
   }

   @Test
   public void tenDefeatsInARowEachStillReachPorazka() throws Exception {
      // Ten full defeat rounds run in one MIDlet, each back to the title, screen 0; enterLevel
      // handles both a stored name and the name entry, so every round must still reach screen 11.
      for(int i = 0; i < 10; ++i) {
         this.phone.enterLevel();
         this.phone.invoke(this.phone.player(), "reduceGauge", 400);
         this.phone.waitForScreen(11);
         this.phone.pressTo(Phone.RIGHT_SOFT, 12);
         this.phone.pressTo(Phone.RIGHT_SOFT, 0);
      }
   }

   @Test
   public void aDialogueTypesOnThenFireFinishesItAndCloses() throws Exception {
      this.phone.enterLevel();
      this.walkToDialogue();
      // "<l3>": portrait 3 on the left.
      assertEquals(4, this.number("portraitAnchor"));
      assertEquals(3, this.number("iconIndex"));
      // More than three lines are needed for the scroll checks below, since the finished box shows
      // the last three lines.
      int lines = ((String[])this.phone.get("textLines")).length;
      assertTrue(lines > 3);
      // The text types on a character at a time and is still on the first line.
      this.phone.waitFor("typing", () -> this.number("charIndex") > 3);
      assertEquals(0, this.number("lineIndex"));

      // FIRE during typing finishes every line at once; scrollStart then shows the last three, so
      // with 5 lines it is 2.
      this.phone.press(Phone.FIRE);
      this.phone.waitFor("all lines", () -> this.number("lineIndex") == lines);
      assertEquals(lines - 3, this.number("scrollStart"));
      // UP scrolls back one line.
      this.phone.press(Phone.UP);
      this.phone.waitFor("scrolling up", () -> this.number("scrollStart") == lines - 4);
      // FIRE on a finished dialogue closes it and clears textLines.
      this.phone.press(Phone.FIRE);
      this.phone.waitFor("closed", () -> this.phone.get("textLines") == null);

      // "Ok" closes the next one, and the script goes on to the container it announces.
      this.walkToDialogue();
      this.phone.press(Phone.RIGHT_SOFT);
      this.phone.waitFor("closed by Ok", () -> this.phone.get("textLines") == null);
      // After the second dialogue closes, exactly one container sprite, kind 4, is live.
      assertEquals(1, this.phone.sprites(4).size());
   }

   @Test
   public void aScriptStartsAtItsColumnAndItsSpawnBlockHoldsItUntilTheSpawnsAreGone() throws Exception {
      this.phone.enterLevel();
      // play stops as soon as scriptIndex reaches 3.
      this.phone.play(() -> this.number("scriptIndex") == 3);
      // The third script starts once the camera reaches column 7.
      int camera = this.number("cameraX");
      // cameraX is shifted 8 bits per column, so column 7 starts at 7 << 8 = 1792; the camera must
      // stop within a quarter column past it, below 1856.
      assertTrue(camera >= 7 << 8 && camera < (7 << 8) + 64);
      // Two FIREs finish and close the script's dialogue, as play does; the script then waits
      // under scriptId 2 with two pending spawns.
      this.phone.press(Phone.FIRE, Phone.FIRE);
      this.phone.waitFor("the spawn block", () -> this.number("pendingCount") == 2);
      assertEquals(2, this.number("scriptId"));
      // The camera waits on the block while the player walks on.
      this.phone.hold(Phone.RIGHT);
      Thread.sleep(500);
      this.phone.release(Phone.RIGHT);
      // Half a second of walking must leave cameraX unchanged while the block holds.
      assertEquals(camera, this.number("cameraX"));
      // Once both spawns are gone the script ends and scriptId is back to -1, the value that lets
      // play walk right again.
      this.phone.play(() -> this.number("pendingCount") == 0);
      assertEquals(-1, this.number("scriptId"));
      assertEquals(0, this.phone.sprites(0).size());
   }

   @Test
   public void aDelayedSpawnStaysHiddenAndUnhittableUntilItsDelayIsOver() throws Exception {
      this.phone.enterLevel();
      this.phone.play(() -> this.number("scriptIndex") == 3);
      this.phone.press(Phone.FIRE, Phone.FIRE);
      this.phone.waitFor("the spawn block", () -> this.phone.sprites(0).size() == 2);
      Object[] foes = this.phone.sprites(0).toArray();
      // Exactly one of the two foes still has a spawn delay; the other is already walking.
      Object waiting = this.phone.number(foes[0], "spawnDelay") > 0 ? foes[0] : foes[1];
      Object walking = waiting == foes[0] ? foes[1] : foes[0];
      int x = this.phone.number(waiting, "posX");
      int health = this.phone.number(walking, "health");

      // A shot laid on each: only the one whose delay is over takes the hit.
      for(Object foe : foes) {
         // A kind-0 particle is placed 128 below each foe's position, and resolveParticleHits
         // checks them at once without waiting for the loop.
         this.phone.call("spawnParticle", 0, this.phone.number(foe, "posX"), this.phone.number(foe, "posY") + 128, 0, 0);
      }
      this.phone.call("resolveParticleHits");
      // The waiting foe keeps health 50 and its position, so a foe still in its delay is skipped
      // by the hit check.
      assertEquals(50, this.phone.number(waiting, "health"));
      assertTrue(this.phone.number(walking, "health") < health);
      assertEquals(x, this.phone.number(waiting, "posX"));

      // When the delay ends, the foe starts moving and posX drops below the recorded x.
      this.phone.waitFor("the delay to run out", () -> this.phone.number(waiting, "posX") < x);
   }

   @Test
   public void shotsHitEnemiesAndEnemyShotsHitThePlayer() throws Exception {
      this.phone.enterLevel();
      // play runs until the player has hit something and enemy fire has brought the gauge below
      // 400.
      this.phone.play(() -> this.number("hitCount") > 0 && this.phone.number(this.phone.player(), "gauge") < 400);
   }

   @Test
   public void aContainerHandsOverItsHoloWhichThreeFiresAndWhichRecharges() throws Exception {
      this.phone.enterLevel();
      // play runs until the fourth script is on and its dialogue has closed.
      this.phone.play(() -> this.number("scriptIndex") == 4 && this.phone.get("textLines") == null);
      // The container bounces high: turn the cannon up and fire until it gives its holo.
      this.phone.hold(Phone.UP);
      // Holding UP until the container gives holo 0; the bouncing can take up to 30 seconds.
      this.phone.waitFor("holo 0", () -> this.number("activeHolo") == 0, 30000);
      this.phone.release(Phone.UP);
      // FIRE switches auto-fire off; play presses the same key to switch it on.
      this.phone.press(Phone.FIRE);
      this.phone.waitFor("auto-fire off", () -> !(Boolean)this.phone.get(this.phone.player(), "autoFire"));

      // Key 3 uses the active holo.
      this.phone.press('3');
      // Holo 0 fires a shot of type 1 and starts recharging from empty.
      this.phone.waitFor("the holo used", () -> {
         // particleCount and the particles array are read under the canvas lock so the loop cannot
         // change them between the reads.
         synchronized(this.phone.get("gameCanvas")) {
            Object[] particles = (Object[])this.phone.get("particles");
            boolean fired = false;
            for(int i = 0; i < this.number("particleCount"); ++i) {
               fired |= this.phone.number(particles[i], "kind") == 1;
            }

            return fired && ((int[])this.phone.get("holoState"))[0] == 1;
         }
      });
      this.phone.waitFor("recharged", () -> ((int[])this.phone.get("holoState"))[0] == 0, 20000);
      // After recharging, holoTimer[0] is back to 10000.
      assertEquals(10000, ((int[])this.phone.get("holoTimer"))[0]);
   }

   @Test
   public void leavingByASoftKeyThenWznowShowsTheSameLevel() throws Exception {
      this.phone.enterLevel();
      this.phone.hold(Phone.RIGHT);
      Thread.sleep(300);
      this.phone.release(Phone.RIGHT);
      // The extra pause lets the player stop before posX is recorded.
      Thread.sleep(200);
      Object player = this.phone.player();
      int x = this.phone.number(this.phone.player(), "posX");
      assertTrue(x > 0);
      this.phone.pressTo(Phone.LEFT_SOFT, 1);
      // During a level the menu's first row is Wznów in place of Nowa gra.
      assertEquals("Wznów", ((String[])this.phone.get("listItems"))[0]);
      this.phone.pressTo(Phone.FIRE, 5);
      // FIRE on Wznów returns to screen 5 with the same player object at the same posX, so the
      // level was kept rather than rebuilt.
      assertTrue(player == this.phone.player());
      assertEquals(x, this.phone.number(this.phone.player(), "posX"));
   }

   @Test
   public void winningTheLastMissionShowsBrawoAndPutsGadgetyInTheMenuForGood() throws Exception {
      // The combo typed with no wrong key opens all nine missions.
      this.phone.type("538357");
      this.phone.set("playerName", "ZED");
      this.phone.pressTo(Phone.LEFT_SOFT, 7);
      // FIRE on the list opens Misja 9's briefing, so the list preselects the last mission.
      this.phone.pressTo(Phone.FIRE, 8);
      assertEquals("Misja 9", this.phone.get("messageText"));
      this.phone.pageTo(5);
      // Typing these digits during the level brings up the summary, screen 9.
      this.phone.type("244946");
      this.phone.waitForScreen(9);
      // After the last mission's summary, paging leads to screen 11 with Brawo! instead of another
      // briefing.
      this.phone.pageTo(11);
      assertEquals("Brawo!", this.phone.get("messageText"));
      this.phone.pressTo(Phone.RIGHT_SOFT, 12);
      this.phone.pressTo(Phone.RIGHT_SOFT, 0);

      this.phone.restart();
      this.phone.pressTo(Phone.RIGHT_SOFT, 1);
      // After the restart, Gadżety is the menu's second row, and DOWN then FIRE opens it on screen
      // 13.
      assertEquals("Gadżety", ((String[])this.phone.get("listItems"))[1]);
      this.phone.press(Phone.DOWN, Phone.FIRE);
      this.phone.waitForScreen(13);
      assertTrue(((String)this.phone.get("scrollText")).startsWith("Gratulacje!"));
      this.phone.pressTo(Phone.RIGHT_SOFT, 1);
      this.phone.press(Phone.UP);
      // UP returns to Nowa gra; the mission list still holds all nine missions after the restart.
      this.phone.pressTo(Phone.FIRE, 7);
      String[] missions = (String[])this.phone.get("listItems");
      assertEquals(9, missions.length);
      assertEquals("Misja 9", missions[8]);
      this.phone.pressTo(Phone.FIRE, 8);
      assertEquals("Misja 9", this.phone.get("messageText"));
   }
}
