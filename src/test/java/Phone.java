import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots the MIDlet JAR in MicroEmulator's headless mode with a memory record store, through the
 * emulator's own class loader, presses keys through the emulator and reads the running game's
 * state.
 */
final class Phone {
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   private final Common emulator;
   private Class<?> game;

   /** A phone with an empty store, the MIDlet started and on its title screen. */
   Phone() throws Exception {
      Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      this.emulator = (Common)field.get(new Headless());
      this.emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--appclasspath", "target/mech-game.jar", "GameUtil")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      this.start();
   }

   private void start() throws Exception {
      this.emulator.initMIDlet(true);
      this.game = MIDletBridge.getCurrentMIDlet().getClass();
      this.waitFor("the title screen", () -> this.screenReady(0));
   }

   /** Ends the MIDlet and starts it anew in a fresh class loader; the record store stays. */
   void restart() throws Exception {
      this.stop();
      this.start();
   }

   void stop() throws Exception {
      if(MIDletBridge.getCurrentMIDlet() != null) {
         MIDletBridge.getMIDletAccess().destroyApp(true);
      }
   }

   void press(int... keys) throws Exception {
      for(int key : keys) {
         this.hold(key);
         this.release(key);
      }
   }

   void hold(int key) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
   }

   /** A key that ended the MIDlet has no display left to be released on. */
   void release(int key) {
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      if(access != null && access.getDisplayAccess() != null) {
         access.getDisplayAccess().keyReleased(key);
      }
   }

   /** Types digits, each as its own key press, with a pause that lets the loop run between them. */
   void type(String digits) throws Exception {
      for(char digit : digits.toCharArray()) {
         this.press(digit);
         Thread.sleep(100);
      }
   }

   /**
    * From the title: "Start", the name "A" when none is stored, then the briefing's "Dalej" until
    * the level is on.
    */
   void enterLevel() throws Exception {
      this.press(LEFT_SOFT);
      this.waitFor("the name or the briefing", () -> this.screenReady(6) || this.screenReady(8));
      if(this.screenReady(6)) {
         this.press('2');
         this.press(LEFT_SOFT);
      }

      this.waitForScreen(8);
      this.pageTo(5);
   }

   /** The left soft key, "Więcej" until a text ends and then "Dalej", until that screen is on. */
   void pageTo(int screen) throws Exception {
      this.waitFor("screen " + screen, () -> {
         this.press(LEFT_SOFT);
         Thread.sleep(100);
         return this.screenReady(screen);
      }, 60000);
   }

   Object player() throws Exception {
      return this.get("player");
   }

   int number(String name) throws Exception {
      return ((Integer)this.get(name)).intValue();
   }

   int number(Object owner, String name) throws Exception {
      return ((Integer)this.get(owner, name)).intValue();
   }

   /**
    * Plays as a user does until the condition holds: auto-fire on, FIRE to finish and close each
    * dialogue, walking right while no script holds the camera and standing to fight while one does.
    */
   void play(Callable<Boolean> until) throws Exception {
      this.waitFor("the end of play", () -> {
         if(!this.screenReady(5)) {
            this.release(RIGHT);
         } else if(this.get("textLines") != null) {
            this.release(RIGHT);
            this.press(FIRE);
         } else if(!((Boolean)this.get(this.player(), "autoFire")).booleanValue()) {
            this.press(FIRE);
         } else if(this.flyerUp()) {
            // A flyer that stops to fire is shot from the far left, the cannon turned up.
            this.release(RIGHT);
            this.hold(LEFT);
            this.hold(UP);
         } else {
            this.release(LEFT);
            this.release(UP);
            if(this.number(this.player(), "angle") > 0) {
               this.hold(DOWN);
            } else {
               this.release(DOWN);
            }

            if(this.number("scriptId") == -1) {
               this.hold(RIGHT);
            } else {
               this.release(RIGHT);
            }
         }

         Thread.sleep(120);
         return until.call();
      }, 180000);
      this.release(RIGHT);
      this.release(LEFT);
      this.release(UP);
      this.release(DOWN);
   }

   private boolean flyerUp() throws Exception {
      for(Object flyer : this.sprites(1)) {
         if(this.number(flyer, "spawnDelay") <= 0) {
            return true;
         }
      }

      return false;
   }

   /** The live sprites of this kind: 0 foe, 1 flyer, 2 walker, 3 mine, 4 container. */
   List<Object> sprites(int kind) throws Exception {
      List<Object> found = new ArrayList<Object>();
      for(Object sprite : (Object[])this.get("activeSprites")) {
         if(sprite != null && this.number(sprite, "kind") == kind) {
            found.add(sprite);
         }
      }

      return found;
   }

   void waitFor(String what, Callable<Boolean> condition) throws Exception {
      this.waitFor(what, condition, 20000);
   }

   void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while(!condition.call()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }

         Thread.sleep(20);
      }
   }

   /** True once loading is over and the screen with this id is current. */
   boolean screenReady(int id) throws Exception {
      synchronized(this.lock()) {
         return this.number("screenState") == 2 && this.number("currentScreen") == id;
      }
   }

   /** The canvas lock, which keys, updates and painting hold, so no state is read mid-change. */
   private Object lock() throws Exception {
      Object canvas = this.get("gameCanvas");
      return canvas == null ? this : canvas;
   }

   /** Presses the key, then waits for the screen with this id. */
   void pressTo(int key, int id) throws Exception {
      this.press(key);
      this.waitForScreen(id);
   }

   /** Waits for the screen with this id: 0 title, 1 main menu, 2 options, 5 level, 9 summary... */
   void waitForScreen(int id) throws Exception {
      this.waitFor("screen " + id, () -> this.screenReady(id), 60000);
   }

   /** A static field of GameUtil. */
   Object get(String name) throws Exception {
      return this.field(this.game, name).get(null);
   }

   /** A field of the object, which lives in the MIDlet's class loader. */
   Object get(Object owner, String name) throws Exception {
      return this.field(owner.getClass(), name).get(owner);
   }

   void set(String name, Object value) throws Exception {
      synchronized(this.lock()) {
         this.field(this.game, name).set(null, value);
      }
   }

   /** Calls a static method of GameUtil under the canvas lock, as the loop does. */
   Object call(String name, Object... args) throws Exception {
      return this.invoke(null, name, args);
   }

   Object invoke(Object owner, String name, Object... args) throws Exception {
      Class<?> type = owner == null ? this.game : owner.getClass();
      for(Method method : type.getDeclaredMethods()) {
         if(method.getName().equals(name) && method.getParameterCount() == args.length) {
            method.setAccessible(true);
            synchronized(this.lock()) {
               return method.invoke(owner, args);
            }
         }
      }

      throw new NoSuchMethodException(name);
   }

   Class<?> loadClass(String name) throws Exception {
      return this.game.getClassLoader().loadClass(name);
   }

   private Field field(Class<?> type, String name) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }
}
