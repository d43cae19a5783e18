import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {
   private Phone phone;

   @Before
   public void boot() throws Exception {
      this.phone = new Phone();
   }

   @After
   public void end() throws Exception {
      this.phone.stop();
   }

   @Test
   public void missionOnePlaysToTheSummaryAndUnlocksMissionTwo() throws Exception {
      this.phone.enterLevel();
      this.phone.play(() -> this.phone.screenReady(9));
      assertEquals("Podsumowanie", this.phone.get("messageText"));
      int hits = (Integer)this.phone.get("tickCount");
      int shots = (Integer)this.phone.get("hitCount");
      String text = (String)this.phone.get("inputText");
      assertTrue(text, text.startsWith("Misja zakończona sukcesem\nCelność: " + hits * 100 / shots + "%\nPunkty: "));
      assertEquals(1, this.phone.get("unlockedMissions"));
   }
}
