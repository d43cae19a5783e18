/*
 * Models every moving object: particles launched through GameUtil.spawnParticle, enemies and
 * pickups of kinds 0 to 4, and the player, with the spawn or init method that ran last deciding
 * which fields are in use. Sizes and hit boxes come from GameUtil frame data scaled by 256/24,
 * while positions stay in world units that scaleX and scaleY map to the screen. Enemies run
 * tick(), which advances the animation and dispatches on kind to small state machines that
 * approach, attack, recover and die. attack() reads shotTypes to launch particles, spawn a foe or
 * cut the player's gauge. The player runs updatePlayer(), driven by GameCanvas.keys and an aim
 * angle whose cached cosine and sine set the direction of its shots.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
   /**
    * For particles this is the particle type that indexes damages and launchSpeeds and picks the
    * animation row; for other objects it is the kind 0 to 4 that indexes the per-kind tables.
    */
   public int kind;
   public int posX;
   public int posY;
   /**
    * Whole-sheet size from updateBox; posX is the horizontal centre and posY + height the bottom
    * edge, as getLeft, getRight and getBottom use them.
    */
   private int width;
   private int height;
   /**
    * Hit box of the current frame, refreshed by updateFrame on each frame change and combined with
    * posX and posY in collidesWith.
    */
   public int boxOffsetX;
   public int boxOffsetY;
   public int boxWidth;
   public int boxHeight;
   public int velocityX;
   public int velocityY;
   public int sheet;
   public int level;
   public int variant;
   public int frame;
   /**
    * Passed to every frame lookup and draw; drawWithFlash toggles bit 16384, and updateFoe
    * overwrites the whole value with 0 or 2.
    */
   public int flags;
   /**
    * Indexed by particle type. damageOf is the gauge loss for types 10 and 11, and launchSpeedOf
    * the launch speed. Types 10 to 12 never use their launch speed.
    */
   public static final int[] damages = new int[]{10, 50, 20, 150, 2, 10, 10, 40, 60, 10, 30, 30, -1};
   public static final int[] launchSpeeds = new int[]{105, 105, 105, 105, 105, 105, 105, 105, 105, 42, -1, -1, -1};
   public boolean active;
   /**
    * Rows are enemy kind and columns are subtype. Through the getters, points is the score on
    * death, startHealth the starting health, speedTable the step per tick, and recoverTimes the
    * ticks of countdown. shotTypes has no row for kind 4, because bosses never reach attack.
    */
   private static final int[][] points = new int[][]{{5, 15, 10, 10, 15, 15, 15}, {100, 50, 50}, {100, 150}, {10}, {30, 30, 30, 30, 30, 30, 30}};
   private static final int[][] shotTypes = new int[][]{{4, 4, 5, 9, 10, -1, 9}, {6, 12, 8}, {6, 7}, {11}};
   private static final int[][] startHealth = new int[][]{{50, 100, 50, 50, 30, 50, 50}, {150, 100, 100}, {200, 150}, {30}, {30, 30, 30, 30, 30, 40, 30}};
   private static final int[][] speedTable = new int[][]{{21, 12, 16, 21, 31, 21, 16}, {25, 21, 16}, {12, 12}, {0}, {31, 31, 31, 31, 31, 31, 31}};
   private static final int[][] recoverTimes = new int[][]{{24, 6, 30, 36, 0, 0, 36}, {6, 0, 0}, {36, 48}, {0}, {180, 180, 180, 180, 240, 180, 180}};
   /**
    * Indexed by kind: the sound played and the effect shown in onDeath.
    */
   private static final int[] soundIds = new int[]{47, 48, 48, 48, 46};
   private static final int[] deathEffects = new int[]{2, 1, 1, 2, -1};
   private int subtype;
   public byte layer;
   /**
    * The update methods read 0 as approach, 1 as recovery countdown, 2 as attack animation and 3
    * as dying.
    */
   private int state;
   /**
    * canAttack refuses while this is above 0.
    */
   public int spawnDelay;
   private int spawnX;
   private int timer;
   private int countdown;
   private int health;
   private int flashTimer;
   /**
    * Indexed by the pose index from getFrameIndex (0 to 4) and added to the position to get the
    * launch point of player shots.
    */
   public static final int[] bodyOffsetsX = new int[]{128, 202, 202, 192, 138};
   public static final int[] bodyOffsetsY = new int[]{618, 501, 416, 341, 234};
   private int phase;
   public int gauge;
   private int angle;
   private int steer;
   private boolean autoFire;
   private int actionTimer;
   private int invulnTimer;
   private int chargeTimer;
   private int animIndex;
   private int fireDelay;
   /**
    * Cached by updateAngle each time the angle changes, so fire and fireVolley only multiply.
    */
   private int cosScale;
   private int sinScale;

   public final void setSheet(int sheet) {
      this.sheet = sheet;
      this.flags = 0;
      this.updateBox();
   }

   public final void setLevel(int level) {
      this.level = level;
      this.frame = 0;
      this.variant = 0;
      this.updateFrame();
   }

   public final void setVariant(int variant) {
      if(this.variant != variant) {
         this.variant = variant;
         this.frame = 0;
         this.updateFrame();
      }

   }

   /**
    * A base offset of 48 becomes 48 << 8 = 12288, then / 24 = 512 world units.
    */
   public final void updateBox() {
      int frames = GameUtil.ensureFrames(this.sheet);
      this.width = GameUtil.getFrameBaseOffset(frames, this.flags) << 8;
      this.width /= 24;
      this.height = GameUtil.getFrameBaseAlt(frames, this.flags) << 8;
      this.height /= 24;
   }

   private final void updateFrame() {
      int frames = GameUtil.ensureFrames(this.sheet);
      int tiles = GameUtil.ensureTiles(this.level);
      int tile = GameUtil.getTileIndex(tiles, this.variant, this.frame);
      this.boxWidth = GameUtil.getFrameWidth(frames, tile, this.flags) << 8;
      this.boxWidth /= 24;
      this.boxHeight = GameUtil.getFrameHeight(frames, tile, this.flags) << 8;
      this.boxHeight /= 24;
      // The minus applies before the shift: an X offset of 12 gives -3072, then / 24 = -128.
      this.boxOffsetX = -GameUtil.getFrameOffsetX(frames, tile, this.flags) << 8;
      this.boxOffsetX /= 24;
      this.boxOffsetY = -GameUtil.getFrameOffsetY(frames, tile, this.flags) << 8;
      this.boxOffsetY /= 24;
   }

   public final void drawFrame(Graphics graphics) {
      int tiles = GameUtil.ensureTiles(this.level);
      int tile = GameUtil.getTileIndex(tiles, this.variant, this.frame);
      int frames = GameUtil.ensureFrames(this.sheet);
      GameUtil.drawFrameAligned(frames, graphics, tile, this.getScreenX(), this.getScreenY(), this.flags);
   }

   public final void advanceFrame() {
      // The frame count is the tile value of this variant's row; the wrap back to 0 is what the
      // state machines watch as "animation finished".
      this.frame = (this.frame + 1) % GameUtil.getTileValue(GameUtil.ensureTiles(this.level), this.variant);
      this.updateFrame();
   }

   public final void previousFrame() {
      int current = this.frame;
      int count = GameUtil.getTileValue(GameUtil.ensureTiles(this.level), this.variant);
      this.frame = GameUtil.wrapIndex(current - 1, 0, count);
      this.updateFrame();
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   /**
    * Anchor bit 16 takes y as the bottom edge (spawnFoe passes 17), bit 2 as the vertical centre,
    * and otherwise y becomes posY; x always becomes the centre.
    */
   public final void placeAt(int x, int y, int anchor) {
      if((anchor & 16) != 0) {
         this.posY = y - this.height;
      } else if((anchor & 2) != 0) {
         this.posY = y - this.height / 2;
      } else {
         this.posY = y;
      }

      this.posX = x;
   }

   public final void move(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
   }

   public final int getScreenX() {
      return GameUtil.scaleX(this.posX - this.width / 2);
   }

   public final int getScreenY() {
      return GameUtil.scaleY(this.posY + this.height);
   }

   public final int getLeft() {
      return this.posX - this.width / 2;
   }

   public final int getRight() {
      return this.posX + this.width / 2;
   }

   public final int getCenterY() {
      return this.posY + this.height / 2;
   }

   public final int getBottom() {
      return this.posY + this.height;
   }

   public final boolean collidesWith(Sprite other) {
      int left = this.posX - this.width / 2 + this.boxOffsetX;
      // Each top is the bottom edge less the box offset and box height; both rectangles use the
      // same formula, so rectOverlap compares like with like.
      int top = this.posY + this.height - this.boxOffsetY - this.boxHeight;
      int boxW = this.boxWidth;
      int boxH = this.boxHeight;
      int otherLeft = other.posX - other.width / 2 + other.boxOffsetX;
      int otherTop = other.posY + other.height - other.boxOffsetY - other.boxHeight;
      int otherW = other.boxWidth;
      int otherH = other.boxHeight;
      return GameUtil.rectOverlap(left, top, boxW, boxH, otherLeft, otherTop, otherW, otherH);
   }

   public final void spawn(int kind, int x, int y, int velocityX, int velocityY) {
      this.kind = kind;
      this.setSheet(20);
      // Particles share sheet 20 and level 29, with the particle type as the animation row.
      this.setLevel(29);
      this.setVariant(kind);
      this.velocityX = velocityX;
      this.velocityY = velocityY;
      this.setPosition(x, y);
   }

   public final void draw(Graphics graphics) {
      this.drawFrame(graphics);
   }

   public final void update() {
      this.advanceFrame();
      // Particles vanish once they leave 0..1792 vertically or the range from getScrollLeft() to
      // getScrollRight() horizontally.
      if(this.posY >= 0 && this.getBottom() <= 1792 && this.getLeft() >= GameUtil.getScrollLeft() && this.getRight() <= GameUtil.getScrollRight()) {
         this.move(this.velocityX, this.velocityY);
         // Kinds 9 and 1 lose 12 of velocityY per tick; a type 9 shot launched with 60 reaches 0
         // after 5 ticks and -60 after 10.
         if(this.kind == 9 || this.kind == 1) {
            this.velocityY -= 12;
         }

      } else {
         // An out-of-range particle is released without moving this tick.
         this.vanish();
      }
   }

   public final void vanish() {
      if(this.kind == 9 || this.kind == 1) {
         GameUtil.addEffect(this.posX, this.posY, 2);
      }

      GameUtil.releaseParticle(this);
   }

   public final int getDamage() {
      return damageOf(this.kind);
   }

   public static final int damageOf(int kind) {
      return damages[kind];
   }

   public static final int launchSpeedOf(int kind) {
      return launchSpeeds[kind];
   }

   /**
    * Subtype 5 is anchored by its bottom edge and gets no walk target; the others walk to spawnX.
    * Mode 0 starts in the approach state, and any other mode starts attacking at once.
    */
   public final void spawnFoe(int x, int y, int subtype, int cooldown, int mode) {
      this.kind = 0;
      this.subtype = subtype;
      this.layer = 1;
      this.spawnDelay = cooldown;
      this.setSheet(16);
      this.setLevel(25);
      this.health = this.getStartHealth();
      if(this.subtype == 5) {
         this.placeAt(x, y, 17);
      } else {
         // The stop point is x - 938 plus the random offset; an offset of 400 stops the foe 538
         // units left of x.
         this.spawnX = x - 938 + GameUtil.randomRange(0, 938);
         this.setPosition(x, y);
      }

      this.setState(mode == 0?0:2);
   }

   public final void spawnFlyer(int x, int y, int subtype, int cooldown) {
      this.kind = 1;
      this.subtype = subtype;
      this.layer = 0;
      this.spawnDelay = cooldown;
      this.setSheet(17);
      this.setLevel(26);
      // updateFlyer removes the flyer once its right edge reaches this script threshold.
      this.spawnX = GameUtil.getScriptThreshold(GameUtil.getScriptId());
      if(this.subtype == 1) {
         // updateFlyer lowers the timer by the speed each tick: subtype 1 (speed 21, 469) attacks
         // on tick 23, subtype 0 (speed 25, 938) on tick 38, subtype 2 (speed 16, 938) on tick 59.
         this.timer = 469;
      } else if(this.subtype == 2) {
         this.timer = 938;
      } else {
         this.timer = 938;
      }

      this.health = this.getStartHealth();
      this.setPosition(x, y);
      this.setState(0);
   }

   public final void spawnWalker(int x, int subtype, int cooldown) {
      this.kind = 2;
      this.subtype = subtype;
      this.layer = 0;
      this.spawnDelay = cooldown;
      this.setSheet(18);
      this.setLevel(27);
      int slot = GameUtil.randomRange(0, 4);
      // Slot 2, for example, gives a stop point of x - 497.
      this.spawnX = x - 625 + slot * 64;
      this.health = this.getStartHealth();
      this.setPosition(x, 0);
      this.setState(0);
   }

   public final void spawnPickup(int x, int subtype) {
      this.kind = 3;
      this.subtype = subtype;
      this.layer = 1;
      this.setSheet(20);
      this.setLevel(29);
      // Pickups reuse the particle sheet with row 10; no spawnDelay or state is set here.
      this.setVariant(10);
      this.health = this.getStartHealth();
      this.setPosition(x, 0);
   }

   public final void spawnBoss(int x, int y, int subtype, int cooldown) {
      this.kind = 4;
      this.subtype = subtype;
      this.layer = 1;
      this.spawnDelay = cooldown;
      this.countdown = 10;
      this.setSheet(19);
      this.setLevel(28);
      // Starts moving left and with positive velocityY, both at its speed, which is 31 for every
      // boss subtype.
      this.velocityX = -this.getSpeed();
      this.velocityY = this.getSpeed();
      this.health = this.getStartHealth();
      this.setPosition(x, y);
      // The boss bounces in state 0 for getRecoverTime ticks: 180, or 240 for subtype 4.
      this.setCountdown(0, this.getRecoverTime());
   }

   public final void initPlayer(int x, int y) {
      // 400 is also the ceiling reduceGauge clamps to; fireDelay -1 means no burst is pending.
      this.gauge = 400;
      this.angle = 0;
      this.fireDelay = -1;
      this.setSheet(13);
      this.setLevel(23);
      this.setPosition(x, y);
      this.updateAngle();
      this.setPhase(1);
   }

   public final void drawWithFlash(Graphics graphics) {
      if(this.flashTimer > 0) {
         // takeDamage adds one tick per hit and tick() removes one per frame, so each hit shows
         // one flashed frame.
         this.flags |= 16384;
      } else {
         this.flags &= ~16384;
      }

      this.drawFrame(graphics);
   }

   public final void setState(int state) {
      this.state = state;
      if(this.kind == 4) {
         if(state == 3) {
            this.setVariant(7);
         } else {
            this.setVariant(this.subtype);
         }

      } else {
         // Non-boss rows are subtype * 4 + state; subtype 2 in state 1 uses row 9. Bosses use the
         // subtype as the row, or 7 while dying.
         this.setVariant((this.subtype << 2) + state);
      }
   }

   public final void setCountdown(int state, int countdown) {
      this.countdown = countdown;
      this.setState(state);
   }

   public final void tick() {
      this.advanceFrame();
      if(this.flashTimer > 0) {
         --this.flashTimer;
      }

      if(this.kind == 0) {
         this.updateFoe();
      } else if(this.kind == 1) {
         this.updateFlyer();
      } else if(this.kind == 2) {
         this.updateWalker();
      } else if(this.kind == 3) {
         this.updatePickup();
      } else {
         this.updateBoss();
      }
   }

   public final void updatePickup() {
      // shotTypes[3][0] is 11, so touching the player costs damages[11] = 30 gauge and removes the
      // pickup.
      if(this.canAttack() && this.collidesWith(GameUtil.player)) {
         this.attack();
      }

   }

   public final void updateBoss() {
      if(this.state == 0) {
         this.move(this.velocityX, this.velocityY);
         // The horizontal bounce only flips a boss heading further out of the scroll window, so
         // one partly outside is not flipped every tick.
         if(this.getLeft() < GameUtil.getScrollLeft() && this.velocityX < 0) {
            this.velocityX = -this.velocityX;
         }

         if(this.getRight() > GameUtil.getScrollRight() && this.velocityX > 0) {
            this.velocityX = -this.velocityX;
         }

         // velocityY is reversed whenever posY drops below 896 or the bottom passes 1792.
         if(this.posY < 896 || this.getBottom() > 1792) {
            this.velocityY = -this.velocityY;
         }

         --this.countdown;
         // When the countdown runs out, the boss stops horizontally and moves in y at its speed
         // until posY passes 1792, then it is removed without scoring.
         if(this.countdown < 0) {
            this.velocityX = 0;
            this.velocityY = this.getSpeed();
            this.setState(1);
         }
      } else if(this.state == 1) {
         this.move(this.velocityX, this.velocityY);
         if(this.posY > 1792) {
            this.die();
         }
      } else if(this.frame == 0) {
         this.die();
      }

   }

   public final void updateFoe() {
      // Subtype 5, spawned by shot type 12, lowers posY by 31 per tick. At 0 it is snapped to posY
      // 0 (anchor 32 sets neither bit), then it becomes an attacking subtype 0, or it is removed
      // if it died on the way.
      if(this.subtype == 5) {
         this.move(0, -this.getSpeed());
         if(this.posY < 0) {
            this.placeAt(this.posX, 0, 32);
            if(this.state == 0) {
               this.subtype = 0;
               this.setState(2);
            } else if(this.state == 3) {
               this.die();
            }
         }

      } else if(this.subtype == 4) {
         // Subtype 4 walks to the player's x and then attacks with shot type 10: the player loses
         // 10 gauge and the foe goes through onDeath, scoring 15.
         if(this.state == 0) {
            if(this.posX > GameUtil.player.posX) {
               this.move(-this.getSpeed(), 0);
            } else {
               this.attack();
            }
         }

      } else if(this.state == 0) {
         if(this.posX > this.spawnX) {
            this.move(-this.getSpeed(), 0);
         } else {
            this.setState(2);
         }

      } else if(this.state == 1) {
         // During recovery the foe sets flags to 0 or 2 depending on which side of it the player
         // is.
         if(this.posX > GameUtil.player.posX) {
            this.flags = 0;
         } else {
            this.flags = 2;
         }

         --this.countdown;
         if(this.countdown < 0) {
            this.setState(2);
         }

      } else if(this.state == 2) {
         // Frame 0 means the attack row just wrapped: the foe attacks once per cycle, then
         // recovers for getRecoverTime ticks (24 for subtype 0).
         if(this.frame == 0) {
            this.attack();
            this.setCountdown(1, this.getRecoverTime());
         }

      } else if(this.state == 3 && this.frame == 0) {
         this.die();
      }

   }

   public final void updateFlyer() {
      if(this.state == 0) {
         if(this.getRight() <= this.spawnX) {
            this.die();
            return;
         }

         this.move(-this.getSpeed(), 0);
         this.timer -= this.getSpeed();
         if(this.timer < 0) {
            this.timer = 1877;
            // Subtype 0 switches to its attack animation; the others fire immediately and keep
            // flying in state 0.
            if(this.subtype == 0) {
               this.setState(2);
            } else {
               this.attack();
            }
         }
      } else if(this.state == 1) {
         --this.countdown;
         if(this.countdown < 0) {
            this.setState(2);
         }
      } else if(this.state == 2 && this.frame == 0) {
         this.attack();
         this.setCountdown(1, this.getRecoverTime());
      }

   }

   public final void updateWalker() {
      if(this.state == 0) {
         if(this.posX > this.spawnX) {
            this.move(-this.getSpeed(), 0);
         } else {
            this.setState(2);
         }

      } else if(this.state == 1) {
         --this.countdown;
         if(this.countdown < 0) {
            this.setState(2);
         }

      } else if(this.state == 2 && this.frame == 0) {
         this.attack();
         this.setCountdown(1, this.getRecoverTime());
      }

   }

   private final void attack() {
      int type = this.getShotType();
      int left = this.getLeft();
      int centerY = this.getCenterY();
      int top = this.posY;
      int span = launchSpeedOf(type);
      // Types 10 and 11 hit by contact: no particle is launched, the gauge loss applies directly
      // and the attacker goes through onDeath.
      if(type != 11 && type != 10) {
         if(type == 12) {
            Sprite spawned = new Sprite();
            // Shot type 12 (flyer subtype 1) adds a subtype 5 foe at this object's left and top
            // with spawnDelay 200, and raises the pending count that die() lowers.
            spawned.spawnFoe(left, top, 5, 200, 0);
            GameUtil.addSprite(spawned);
            GameUtil.incrementPendingCount();
         } else if(type == 8) {
            GameUtil.spawnParticle(type, left, top, 0, span);
         } else if(type == 9) {
            // steps is the ticks needed to cross the gap at 42 per tick, and lift = |steps| * 6,
            // so the 12-per-tick change in velocityY turns it to -lift at arrival: a gap of 420
            // gives 10 steps and a lift of 60.
            int steps = (GameUtil.player.getRight() - left) / span;
            int lift = Math.abs(steps) * 12 / 2;
            GameUtil.spawnParticle(type, left, top, steps < 0 ? -span : span, lift);
         } else if(type != -1) {
            // Aim at the player: the longer axis gets full speed (256), the other is scaled to it.
            int dx = GameUtil.player.posX - left;
            int dy = GameUtil.player.getCenterY() - centerY;
            int dirX;
            int dirY;
            // dx = -300, dy = 100 takes this branch: dirY = 25600 / 300 = 85, dirX = -256, and
            // type 4 at speed 105 launches with -105 and 85 * 105 >> 8 = 34.
            if(Math.abs(dx) > Math.abs(dy)) {
               dirY = (dy << 8) / Math.abs(dx);
               dirX = dx < 0 ? -256 : 256;
            } else {
               dirX = (dx << 8) / Math.abs(dy);
               dirY = dy < 0 ? -256 : 256;
            }

            GameUtil.spawnParticle(type, left, centerY, dirX * launchSpeedOf(type) >> 8, dirY * launchSpeedOf(type) >> 8);
         }
      } else {
         GameUtil.player.reduceGauge(damageOf(type));
         this.onDeath();
      }
   }

   /**
    * flashTimer feeds drawWithFlash; onDeath runs on every hit that leaves health at 0 or below.
    */
   public final void takeDamage(int amount) {
      this.health -= amount;
      ++this.flashTimer;
      if(this.health <= 0) {
         this.onDeath();
      }

   }

   public final void die() {
      // Only kinds 0 to 2 are counted in the pending count, matching the increment made for
      // spawned foes.
      if(this.kind != 3 && this.kind != 4) {
         GameUtil.decrementPendingCount();
      }

      GameUtil.removeSprite(this);
   }

   private final void onDeath() {
      // The sound follows the kind, and the points are added on every path, including contact
      // attacks.
      GameUtil.playSoundDefault(GameUtil.ensureSound(soundIds[this.kind]));
      GameUtil.addScore(this.getPoints());
      if(this.kind == 4) {
         // Boss subtypes 0 to 3 start that holo. Subtypes 4 to 6 go to the player's handleCommand:
         // 4 adds 100 gauge, 5 resets holos and 6 gives 180 ticks of invulnerability.
         if(this.subtype <= 3) {
            GameUtil.startHolo(this.subtype);
         } else {
            GameUtil.player.handleCommand(this.subtype);
         }

         this.setState(3);
      } else if(this.kind == 0 && this.subtype != 4 && this.health <= 0) {
         this.setState(3);
      } else {
         GameUtil.vibrate(100);
         GameUtil.addEffect(this.posX, this.posY, this.getDeathEffect());
         this.die();
      }
   }

   public final boolean canAttack() {
      boolean result;
      // False while dying (state 3) or while spawnDelay is above 0.
      if(this.state != 3 && this.spawnDelay <= 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final int getDeathEffect() {
      return deathEffects[this.kind];
   }

   public final int getPoints() {
      // The per-kind getters index [kind][subtype], so the subtype must exist in that kind's row;
      // kind 3 has only subtype 0.
      return points[this.kind][this.subtype];
   }

   public final int getStartHealth() {
      return startHealth[this.kind][this.subtype];
   }

   public final int getShotType() {
      return shotTypes[this.kind][this.subtype];
   }

   private final int getSpeed() {
      return speedTable[this.kind][this.subtype];
   }

   private final int getRecoverTime() {
      return recoverTimes[this.kind][this.subtype];
   }

   public final void renderPlayer(Graphics graphics) {
      this.drawFrame(graphics);
      // After destroy (phase 2), only the main frame is drawn.
      if(this.phase != 2) {
         this.drawShadow(graphics);
         if(this.isCharging()) {
            this.drawGauge(graphics);
         }
      }

   }

   public final void drawShadow(Graphics graphics) {
      int frames = GameUtil.ensureFrames(15);
      int tile = this.getFrameIndex();
      int screenX = this.getScreenX();
      int screenY = this.getScreenY();
      GameUtil.drawFrameAligned(frames, graphics, tile, screenX, screenY, this.flags);
   }

   private final void drawGauge(Graphics graphics) {
      int frames = GameUtil.ensureFrames(14);
      int tiles = GameUtil.ensureTiles(24);
      int tile = GameUtil.getTileIndex(tiles, 0, this.animIndex);
      // Centres the charge animation on posX and raises it by its base height; animIndex steps
      // through row 0 of level 24.
      int drawX = GameUtil.scaleX(this.posX) - GameUtil.getFrameBaseOffset(frames, this.flags) / 2;
      int drawY = GameUtil.scaleY(this.posY) - GameUtil.getFrameBaseAlt(frames, this.flags);
      GameUtil.drawFrameAligned(frames, graphics, tile, drawX, drawY, this.flags);
   }

   public final void updatePlayer() {
      // Phase 2 plays the row set by destroy() once. When it wraps, the level's screen is closed
      // and loading phase 5 starts.
      if(this.phase == 2) {
         this.advanceFrame();
         if(this.frame == 0) {
            GameUtil.closeMenuSlot();
            GameUtil.startLoading(5);
         }
      } else {
         // The animation direction follows velocityX, so moving left plays the row backwards.
         this.readInput();
         if(this.velocityX >= 0) {
            this.advanceFrame();
         } else {
            this.previousFrame();
         }

         this.scrollWorld();
         // When actionTimer reaches 0, fire() resets it to 3, or 2 while invulnerable.
         if(this.autoFire) {
            --this.actionTimer;
            if(this.actionTimer <= 0) {
               this.fire();
            }
         }

         if(this.isInvulnerable()) {
            --this.invulnTimer;
         }

         if(this.isCharging()) {
            --this.chargeTimer;
            this.animIndex = (this.animIndex + 1) % GameUtil.getTileValue(GameUtil.ensureTiles(24), 0);
         }

         // A burst set to 9 fires at 8, 6, 4, 2 and 0, then stops at -1: five weapon-1 volleys
         // over ten ticks.
         if(this.fireDelay >= 0) {
            --this.fireDelay;
            if((this.fireDelay & 1) == 0) {
               this.fireVolley(1);
            }
         }

      }
   }

   private final void scrollWorld() {
      this.move(this.velocityX, 0);
      if(this.velocityX < 0) {
         // The left clamp compares posX with the scroll left, while the right clamp uses getRight.
         int overshoot = this.posX - GameUtil.getScrollLeft();
         if(overshoot < 0) {
            this.move(-overshoot, 0);
         }
      } else if(this.velocityX > 0) {
         int overshoot = this.getRight() - GameUtil.getScrollRight();
         if(overshoot > 0) {
            this.move(-overshoot, 0);
         }
      }

      // Steering is ±1912 per tick, so going from 0 to the 11520 limit takes 7 ticks (6 * 1912 =
      // 11472).
      this.angle = GameUtil.clamp(this.angle + this.steer, -11520, 11520);
      this.updateAngle();
   }

   private final boolean isInvulnerable() {
      boolean result;
      if(this.invulnTimer > 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private final boolean isCharging() {
      boolean result;
      if(this.chargeTimer > 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private final void updateAngle() {
      this.cosScale = GameUtil.cosValue(this.angle);
      this.sinScale = GameUtil.sineValue(this.angle);
   }

   // Maps the aim angle to one of the five pose indices.
   private final int getFrameIndex() {
      // An angle of 11520 gives 46080 / 45 = 1024, >> 8 = 4, halved to 2, so index 0. Angle 0
      // gives 2 and -11520 gives 4, which matches the five entries in the body offset tables.
      int scaled = 4 * this.angle;
      int step = scaled / 45 >> 8;
      int half = step / 2;
      return 2 - half;
   }

   private final int getBodyX() {
      return this.posX + bodyOffsetsX[this.getFrameIndex()];
   }

   private final int getBodyY() {
      return this.posY + bodyOffsetsY[this.getFrameIndex()];
   }

   private final void fire() {
      this.actionTimer = 3;
      if(this.isInvulnerable()) {
         this.actionTimer = 2;
      }

      int bodyX = this.getBodyX();
      int bodyY = this.getBodyY();
      // Speed is launchSpeedOf(0) times the cached cosine and sine, shifted down 8 bits.
      int speedX = launchSpeedOf(0) * this.cosScale >> 8;
      int speedY = launchSpeedOf(0) * this.sinScale >> 8;
      GameUtil.spawnParticle(0, bodyX, bodyY, speedX, speedY);
   }

   public final void fireVolley(int weapon) {
      int bodyX = this.getBodyX();
      int bodyY = this.getBodyY();
      // Every weapon uses the type 0 launch speed of 105. Weapon 3 or higher fires nothing and
      // starts a 60-tick charge instead, which shows the gauge animation and scales gauge losses
      // by 75%.
      int speedX = launchSpeedOf(0) * this.cosScale >> 8;
      int speedY = launchSpeedOf(0) * this.sinScale >> 8;
      if(weapon == 0) {
         GameUtil.spawnParticle(1, bodyX, bodyY, speedX, speedY);
      } else if(weapon == 1) {
         GameUtil.spawnParticle(2, bodyX, bodyY, speedX, speedY);
      } else if(weapon == 2) {
         GameUtil.spawnParticle(3, bodyX, bodyY, speedX, speedY);
      } else {
         this.chargeTimer = 60;
         this.animIndex = 0;
      }
   }

   public final void onKey(int keyBits) {
      // keyBits is a single mapKeyBits value: 16 is FIRE, 64 is key '3' and 32 is key '1'. FIRE
      // zeroes actionTimer, so the first auto shot comes on the next update.
      if(keyBits == 16) {
         this.actionTimer = 0;
         this.autoFire = !this.autoFire;
      } else if(keyBits == 64) {
         // A holo is used only when no burst is pending; holo 1 starts a burst and any other is
         // passed to fireVolley.
         if(this.fireDelay < 0 && GameUtil.tryActivateHolo()) {
            int holo = GameUtil.getActiveHolo();
            if(holo == 1) {
               this.fireDelay = 9;
            } else {
               this.fireVolley(holo);
            }
         }
      } else if(keyBits == 32) {
         GameUtil.selectNextHolo();
      }

   }

   private final void readInput() {
      // Right wins when both directions are held; either one sets a speed of 42 per tick.
      boolean right = (GameCanvas.keys & 8) != 0;
      boolean left = (GameCanvas.keys & 4) != 0;
      if(right) {
         if(this.phase == 1) {
            this.setPhase(0);
         }

         this.velocityX = 42;
      } else if(left) {
         if(this.phase == 1) {
            this.setPhase(0);
         }

         this.velocityX = -42;
      }

      // With no horizontal key held, the player goes back to phase 1 and stops.
      if(!right && !left) {
         this.setPhase(1);
         this.velocityX = 0;
      }

      boolean up = (GameCanvas.keys & 1) != 0;
      boolean down = (GameCanvas.keys & 2) != 0;
      // Up wins over down.
      if(up) {
         this.steer = 1912;
      } else if(down) {
         this.steer = -1912;
      } else {
         this.steer = 0;
      }

   }

   private final void setPhase(int phase) {
      this.phase = phase;
      // The phase also selects the animation row: row 0 while a horizontal key is held, row 1 when
      // none is.
      this.setVariant(phase);
   }

   public final void reduceGauge(int amount) {
      int loss;
      // Negative amounts refill the gauge in full. While charging, a loss of 30 becomes 22.
      // Reaching 0 switches the player to phase 2.
      if(this.isCharging() && amount > 0) {
         loss = 75 * amount / 100;
      } else {
         loss = amount;
      }

      // handleCommand(4) passes -100, so a gauge of 200 becomes 300 and one of 350 is clamped to
      // 400.
      this.gauge = GameUtil.clamp(this.gauge - loss, 0, 400);
      // destroy is guarded by isAlive, so later hits at 0 do not replay its effects.
      if(this.gauge == 0) {
         this.destroy();
      }

   }

   public final void destroy() {
      if(this.isAlive()) {
         // Switches to sheet 21, level 30, row 1, and sets phase directly so setPhase cannot
         // overwrite the row.
         this.setSheet(21);
         this.setLevel(30);
         this.setVariant(1);
         GameUtil.playSoundDefault(GameUtil.ensureSound(45));
         this.phase = 2;
      }

   }

   public final boolean isAlive() {
      boolean result;
      if(this.phase != 2) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public final void handleCommand(int command) {
      if(command == 4) {
         this.reduceGauge(-100);
      } else if(command == 5) {
         GameUtil.resetHolos();
      } else {
         // Any other command, including 6 from bosses, gives 180 ticks of invulnerability.
         this.invulnTimer = 180;
      }

   }
}
