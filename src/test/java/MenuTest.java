/*
 * Drives the title, name entry, main menu, options, help, about, high scores, mission list,
 * level-select key combo, host pause and exit by key presses on the emulated phone, then checks
 * the game's static fields. Each test starts from a freshly booted phone on the title screen, set
 * up by PhoneTest. Navigation goes through Phone.pressTo or openFromMenu, which wait until the
 * wanted screen id is current before any state is read. Phone.restart boots the MIDlet again over
 * the same memory record store, so the tests that restart check what the game stores: name, sound,
 * high scores and unlocked missions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 8 and 15 to 17: the screens around play, driven by keys in the headless emulator. */
public class MenuTest extends PhoneTest {
   /**
    * Callers index into the result directly, so a null or short list fails the test with an
    * exception rather than an assertion.
    */
   private String[] list() throws Exception {
      return (String[])this.phone.get("listItems");
   }

   /** From the title: "Menu", then down to the row and FIRE, until the screen with that id. */
   private void openFromMenu(int row, int screen) throws Exception {
      // The right soft key on the title opens the main menu, screen 1; each DOWN then moves the
      // selection one row.
      this.phone.pressTo(Phone.RIGHT_SOFT, 1);
      for(int i = 0; i < row; ++i) {
         this.phone.press(Phone.DOWN);
      }

      // FIRE is held back until selectedIndex reaches the row, so the choice cannot land on an
      // earlier row while the presses are still taking effect.
      this.phone.waitFor("row " + row, () -> this.number("selectedIndex") == row);
      this.phone.press(Phone.FIRE);
      this.phone.waitForScreen(screen);
   }

   @Test
   public void startLoadsToTheTitleScreen() throws Exception {
      // Every loading step ran, then the title menu opened.
      assertEquals(this.number("loadStepCount") + 1, this.number("loadStep"));
      // The left label is Start and the right is Menu, matching the LEFT_SOFT and RIGHT_SOFT
      // presses the other tests make from the title.
      assertArrayEquals(new String[]{"Start", "Menu"}, (String[])this.phone.get("menuLabels"));
   }

   @Test
   public void nameEntryTakesMultiTapLettersAndSavesOnlyAName() throws Exception {
      // With no stored name, Start opens screen 6, the name entry.
      this.phone.pressTo(Phone.LEFT_SOFT, 6);
      assertEquals("Wpisz Nicka", this.phone.get("messageText"));
      // An empty name cannot be saved.
      this.phone.press(Phone.LEFT_SOFT);
      // The pause gives the key time to act; the screen is still 6, so saving was refused.
      Thread.sleep(300);
      assertTrue(this.phone.screenReady(6));

      // Multi-tap: two presses of 2 give B, then 3 gives D, because the 100 ms gap in Phone.type
      // is short enough to keep tapping the same letter.
      this.phone.type("223");
      this.phone.waitFor("BD", () -> "BD".equals(this.phone.call("getInputText", 0)));
      // After a pause the caret moves on, so the same key adds a letter.
      this.phone.waitFor("the caret past D", () -> this.number("caretPos") == 2);
      // 3, 4, 5 and 6 add D, G, J and M; 7 and 8 are dropped because the name is already six
      // letters long.
      this.phone.type("345678");
      this.phone.waitFor("six letters at most", () -> "BDDGJM".equals(this.phone.call("getInputText", 0)));
      // The right soft key, Usuń, deletes the last letter: BDDGJM becomes BDDGJ.
      this.phone.press(Phone.RIGHT_SOFT);
      this.phone.waitFor("Usuń", () -> "BDDGJ".equals(this.phone.call("getInputText", 0)));

      // Saving from Start goes on to the briefing, screen 8, with the typed name in playerName.
      this.phone.pressTo(Phone.LEFT_SOFT, 8);
      assertEquals("BDDGJ", this.phone.get("playerName"));
   }

   @Test
   public void mainMenuListsWhatTheStateAllowsAndOpensTheChoice() throws Exception {
      // Row 1, Wyniki, opens screen 10.
      this.openFromMenu(1, 10);
      assertEquals("Wyniki", this.phone.get("messageText"));
      // Back from Wyniki, the menu keeps that row selected, which selectedIndex 1 shows.
      this.phone.pressTo(Phone.RIGHT_SOFT, 1);
      assertEquals("Menu", this.phone.get("messageText"));
      // Outside a level the menu has these six rows; PlayTest shows Wznów as the first row during
      // a level and Gadżety as the second after the last mission is won.
      assertEquals(Arrays.asList("Nowa gra", "Wyniki", "Opcje", "Pomoc", "O programie", "Wyjście"), Arrays.asList(this.list()));
      assertEquals(1, this.number("selectedIndex"));
      // The left soft key reopens the selected row, screen 10; the right soft key then goes back
      // to the menu and once more to the title, screen 0.
      this.phone.pressTo(Phone.LEFT_SOFT, 10);
      this.phone.pressTo(Phone.RIGHT_SOFT, 1);
      this.phone.pressTo(Phone.RIGHT_SOFT, 0);
   }

   @Test
   public void optionsToggleSoundAndKeepNameAndSoundAfterARestart() throws Exception {
      // Row 2 opens the options, screen 2, where the name row shows <brak> while no name is
      // stored.
      this.openFromMenu(2, 2);
      assertArrayEquals(new String[]{"Nick: <brak>", "Dźwięk: wł."}, this.list());
      // DOWN then FIRE toggles sound on the second row, and its label changes from wł. to wył.
      this.phone.press(Phone.DOWN, Phone.FIRE);
      this.phone.waitFor("sound off", () -> "Dźwięk: wył.".equals(this.list()[1]));
      // UP then FIRE on the name row opens the name entry, screen 6, from the options.
      this.phone.press(Phone.UP, Phone.FIRE);
      this.phone.waitForScreen(6);
      // One press of 2 types A, and saving returns to the options, screen 2, rather than going on
      // to a briefing.
      this.phone.press('2', Phone.LEFT_SOFT);
      this.phone.waitForScreen(2);
      assertEquals("Nick: A", this.list()[0]);
      this.phone.pressTo(Phone.RIGHT_SOFT, 1);

      // Only the record store survives the restart, so both the name and musicOn false must have
      // been written there.
      this.phone.restart();
      assertEquals("A", this.phone.get("playerName"));
      assertFalse((Boolean)this.phone.get("musicOn"));
   }

   @Test
   public void helpScrollsAndPagesWithMoreUntilTheEnd() throws Exception {
      // Row 3 opens help, screen 3; a positive maxScroll means the text is longer than the view.
      this.openFromMenu(3, 3);
      assertEquals("Pomoc", this.phone.get("messageText"));
      int end = this.number("maxScroll");
      assertTrue(end > 0);
      // The hold ends as soon as scrollPos moves, leaving the rest of the text to be reached with
      // Więcej.
      this.phone.hold(Phone.DOWN);
      this.phone.waitFor("scrolling down", () -> this.number("scrollPos") > 0);
      this.phone.release(Phone.DOWN);

      int pages = 0;
      // Each left soft press must move scrollPos forward, and pages counts how many presses it
      // takes to reach maxScroll.
      while(this.number("scrollPos") < end) {
         int before = this.number("scrollPos");
         this.phone.press(Phone.LEFT_SOFT);
         this.phone.waitFor("the next page", () -> this.number("scrollPos") > before);
         ++pages;
      }

      assertTrue(pages > 0);
      // At the end "Więcej" is gone and the key does nothing more.
      this.phone.press(Phone.LEFT_SOFT);
      Thread.sleep(300);
      assertEquals(end, this.number("scrollPos"));
      assertTrue(this.phone.screenReady(3));
   }

   @Test
   public void aboutGivesEachLogoRowItsImageHeight() throws Exception {
      // Row 4 opens the about screen, screen 4, whose wrapped rows include two logo image rows.
      this.openFromMenu(4, 4);
      assertEquals("O programie", this.phone.get("messageText"));
      String[] rows = (String[])this.phone.get("wrappedLines");
      assertTrue(Arrays.asList(rows).containsAll(Arrays.asList("<%mee%>", "<%jabler%>")));
      int font = ((Integer)this.phone.call("getFontHeight", 0)).intValue();
      // Content height: every row but the two logo rows takes one font height, and each logo row
      // takes the height of image 2 or 3.
      int height = (rows.length - 2) * font + (Integer)this.phone.call("getImageHeight", 2) + (Integer)this.phone.call("getImageHeight", 3);
      // If the image and font heights were equal, the next check would pass even when logo rows
      // are given the font height.
      assertTrue(font != (Integer)this.phone.call("getImageHeight", 2));
      // maxScroll is content height minus clipHeight, shifted left 8 bits (- binds tighter than
      // <<): a 100-pixel overflow gives 100 << 8 = 25600.
      assertEquals(height - this.number("clipHeight") << 8, this.number("maxScroll"));
   }

   @Test
   public void highScoresShowTheDefaultsThenANewScoreInItsPlace() throws Exception {
      this.openFromMenu(1, 10);
      // scrollText holds one placeholder per table row, not the scores themselves.
      assertEquals("<%highscore0%>\n<%highscore1%>\n<%highscore2%>", this.phone.get("scrollText"));
      assertArrayEquals(new int[]{750, 500, 250}, (int[])this.phone.get("highScores"));
      // 600 falls between 750 and 500, so it takes the middle place and 250 drops out of the
      // three.
      this.phone.call("addHighScore", 600, "NEW");

      this.phone.restart();
      assertArrayEquals(new int[]{750, 600, 500}, (int[])this.phone.get("highScores"));
      // Each name moves with its score; both defaults that remain carry BHM!.
      assertArrayEquals(new String[]{"BHM!", "NEW", "BHM!"}, (String[])this.phone.get("highScoreNames"));
   }

   @Test
   public void newGameListsTheUnlockedMissionsAndBriefsTheChosenOne() throws Exception {
      // With unlockedMissions 2 the list shows one row more than that count, Misja 1 to 3, and
      // preselects the last one.
      this.phone.set("unlockedMissions", 2);
      this.phone.set("playerName", "ZED");
      this.openFromMenu(0, 7);
      assertArrayEquals(new String[]{"Misja 1", "Misja 2", "Misja 3"}, this.list());
      assertEquals(2, this.number("selectedIndex"));
      // Two UPs from row 2 reach Misja 1; its briefing, screen 8, puts the player name into the
      // text.
      this.phone.press(Phone.UP, Phone.UP, Phone.FIRE);
      this.phone.waitForScreen(8);
      assertEquals("Misja 1", this.phone.get("messageText"));
      assertEquals("Kadecie ZED! Zadaniem jest dotarcie do tajnego laboratorium w mieście.", this.phone.get("scrollText"));
   }

   @Test
   public void allLevelsComboOpensTheNineMissionsAndAWrongKeyResetsIt() throws Exception {
      // In the first run the 1 after 53835 is a wrong key and resets the combo, so its 7 completes
      // nothing; only the second 53835 followed by 7 completes it.
      this.phone.type("5383517");
      this.phone.type("53835");
      assertFalse(((boolean[])this.phone.get("optionToggles"))[0]);
      this.phone.type("7");
      // Completing the combo sets optionToggles[0] and makes option 0 the active one.
      this.phone.waitFor("All Levels On", () -> ((boolean[])this.phone.get("optionToggles"))[0]);
      assertEquals(0, this.number("activeOption"));

      // With a name preset, Start skips the name entry and opens the mission list, screen 7, which
      // now holds all nine missions.
      this.phone.set("playerName", "ZED");
      this.phone.pressTo(Phone.LEFT_SOFT, 7);
      assertEquals(9, this.list().length);
   }

   @Test
   public void pauseByTheHostStopsTheLoopUntilItResumes() throws Exception {
      this.phone.pressTo(Phone.LEFT_SOFT, 6);
      // The host's pauseApp is called directly; after a short settling delay, blinkTick must not
      // change for half a second.
      MIDletBridge.getMIDletAccess().pauseApp();
      Thread.sleep(200);
      int ticks = this.number("blinkTick");
      Thread.sleep(500);
      assertEquals(ticks, this.number("blinkTick"));
      MIDletBridge.getMIDletAccess().startApp();
      // The emulator's queued display events run first; the loop must still go on after them.
      Thread.sleep(500);
      // The baseline is read only after the queued events have had time to run, so a later rise
      // shows the loop itself running again.
      int resumed = this.number("blinkTick");
      this.phone.waitFor("the loop again", () -> this.number("blinkTick") > resumed);
   }

   @Test
   public void exitEndsTheMidletAndKeepsTheCompletedMissions() throws Exception {
      // Three unlocked missions are set only in memory, so the check after the restart passes only
      // if exit stores them.
      this.phone.set("unlockedMissions", 3);
      this.phone.pressTo(Phone.RIGHT_SOFT, 1);
      this.phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
      // The wait checks the selected label itself, so the test does not depend on which row was
      // selected when the menu opened.
      this.phone.waitFor("Wyjście", () -> "Wyjście".equals(this.list()[this.number("selectedIndex")]));
      // The canvas is read before FIRE so its loopThread can still be checked after exit.
      Object canvas = this.phone.get("gameCanvas");
      this.phone.press(Phone.FIRE);
      this.phone.waitFor("the loop to stop", () -> this.phone.get(canvas, "loopThread") == null);
      Object game = this.phone.get("instance");
      this.phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
      this.phone.restart();
      assertEquals(3, this.number("unlockedMissions"));
   }
}
