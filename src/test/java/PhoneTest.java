import org.junit.After;
import org.junit.Before;

/** A phone booted with an empty store before each test and its MIDlet ended after it. */
public abstract class PhoneTest {
   protected Phone phone;

   @Before
   public void boot() throws Exception {
      this.phone = new Phone();
   }

   @After
   public void end() throws Exception {
      this.phone.stop();
   }

   protected int number(String field) throws Exception {
      return this.phone.number(field);
   }
}
