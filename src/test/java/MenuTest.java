import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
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
   public void startLoadsToTheTitleScreen() throws Exception {
      // Every loading step ran, then the title menu opened.
      assertEquals(((Integer)this.phone.get("loadStepCount")).intValue() + 1, ((Integer)this.phone.get("loadStep")).intValue());
      assertArrayEquals(new String[]{"Start", "Menu"}, (String[])this.phone.get("menuLabels"));
   }
}
