/*
 * A rhythm-timed boss fight: the player's ship scrolls over water, fires cannonballs, and fights
 * sea monsters that rise, attack and sink at fixed song positions in milliseconds. Processing
 * calls draw() each frame, which runs update() first and then paints the layers back to front.
 * update() reads held keys, advances every entity with song.position(), resolves hits between the
 * two bullet lists, the monsters, their whirlpools and the ship, and starts the win or lose
 * ending. playerHealth, bossHealth and gameOver live in the applet and are read by the inner
 * classes. Objects must be built in setup() after size(), since their constructors read width,
 * height and loadImage().
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class SonsOfTheWaves extends PApplet {

	Ship ship;
	PImage startPic;
	/**
	 * Drops by 2 per frame and doubles as the intro picture's alpha, so the picture stays fully
	 * opaque until it falls below 255 (about 423 frames) and is gone after 550 frames.
	 */
	int startScreenTimer = 1100;
	boolean gameOver;
	/**
	 * Grows by endGameSpeed each frame once gameOver is set; draw() uses it as the alpha ramp for
	 * both ending screens.
	 */
	float endGameTimer = 0;
	float endGameSpeed = 0.5f;
	PImage losePic, winPic;

	// enemies
	BossShooter bossShooter;
	BossWhirlPool bossWhirlPool;
	BossCharger bossCharger;
	Finisher finisher;
	
	// health
	float playerHealthStart = 26;
	/**
	 * Lowered directly by update() on each hit; Ship.hit() and drawHealth() read it, and
	 * drawHealth maps it against playerHealthStart.
	 */
	float playerHealth = playerHealthStart; 
	float bossHealthStart = 150;
	/**
	 * One pool shared by all three monsters: any cannonball hit on any of them lowers it, and
	 * reaching 0 wins.
	 */
	float bossHealth = bossHealthStart;
	
	// vars
	Backdrop backdrop;
	/**
	 * Indexed by Processing keyCode; 127 slots cover the arrow codes and the uppercase letter
	 * codes used for WASD, and keyPressed/keyReleased ignore codes outside that range.
	 */
	boolean keysDown[] = new boolean[127];
	/**
	 * Raw list of Bullet objects, cast on every get().
	 */
	ArrayList bullets;
	/**
	 * Flipped after every shot so consecutive cannonballs alternate between the two y offsets and
	 * draw layers in Bullet.
	 */
	boolean lastBulletInFront;
	ArrayList bossBullets;
	PImage playerHealthFrame, bossHealthFrame;
	PImage healthBarPic;
	/**
	 * One int per pixel of healthBarPic, rebuilt every frame by drawHealth() as 0/255 alpha
	 * values.
	 */
	int playerHealthMask[], bossHealthMask[];
	
	// minim audio
	Minim minim;
	AudioPlayer song, deathSong, winSong;

	int spaceTimer = 0;

	public void setup() {
		smooth();
		size(1200, 800);
		frameRate(60);

		gameOver = false;
		lastBulletInFront = false;
		
		playerHealthFrame = loadImage("data/pics/health/playerHealthFrame.png");
		bossHealthFrame = loadImage("data/pics/health/monsterHealthFrame.png");
		healthBarPic = loadImage("data/pics/health/healthBar.png");
		// Both masks need exactly width*height entries for PImage.mask(), so healthBarPic has to
		// be loaded before they are allocated.
		playerHealthMask = new int[healthBarPic.width*healthBarPic.height];
		bossHealthMask = new int[healthBarPic.width*healthBarPic.height];
		

		// Constructed after size(), so field initialisers such as BossCharger.waitX (1200 - 180 =
		// 1020) see the final screen size.
		ship = new Ship();
		bossShooter = new BossShooter();
		bossWhirlPool = new BossWhirlPool();
		bossCharger = new BossCharger();
		finisher = new Finisher();
		backdrop = new Backdrop();
		bullets = new ArrayList();
		bossBullets = new ArrayList();
		startPic = loadImage("screens/intro.png");
		losePic = loadImage("screens/loseScreen.jpg");
		winPic = loadImage("screens/winScreen.png");

		minim = new Minim(this);
		song = minim.loadFile("audio/sonsofthewaves.mp3");
		deathSong = minim.loadFile("audio/deathSong.mp3");
		winSong = minim.loadFile("audio/winSong.mp3");
		// Playback starts here, and song.position() from now on is the clock every monster
		// schedule is compared against.
		song.play();

		// skip to point
		int startTime;
		// The song and every schedule are skipped to the same millisecond so they stay in step.
		// skipTo() points each index at the last entry already passed, so that entry is still due
		// and fires on the next checkTiming; at 0 nothing has passed and all indexes stay 0.
		startTime = 0;
		song.skip(startTime);
		bossShooter.skipTo(startTime);
		bossWhirlPool.skipTo(startTime);
		bossCharger.skipTo(startTime);
		finisher.skipTo(startTime);
	}

	// all game logic here
	public void update() {

		startScreenTimer -= 2;
		
		// Both axes are checked independently, so holding two directions moves the ship 5 px on
		// each axis in one frame; Ship.update() clamps the result afterwards.
		if (keysDown[LEFT] || keysDown['A']) ship.moveShip(-1, 0);
		if (keysDown[RIGHT] || keysDown['D']) ship.moveShip(1, 0);
		if (keysDown[UP] || keysDown['W']) ship.moveShip(0, -1);
		if (keysDown[DOWN] || keysDown['S']) ship.moveShip(0, 1);
		// Called every frame while space is held; shootBullet()'s cooldown limits the actual rate.
		if (keysDown[' ']) shootBullet();
		
		backdrop.update();
		ship.update();
		// Every monster receives the same song position so their schedules stay aligned with each
		// other.
		bossShooter.update(song.position());
		bossCharger.update(song.position());
		bossWhirlPool.update(song.position());
 
 		// The finisher is frozen once the game ends, so it can no longer rise or kill the ship
 		// after a win.
 		if (gameOver == false) finisher.update(song.position());
		// BossShooter only raises the flag in its checkTiming; shootBossBullet() clears it, so at
		// most one boss bullet spawns per frame.
		if (bossShooter.shooting) shootBossBullet();
		
		// player bullets against bosses
		for (int i=bullets.size()-1;i>=0;i--) {
			// The loop runs from the end of the list so remove(i) does not shift an unvisited
			// bullet into the current slot.
			Bullet bullet = (Bullet) bullets.get(i);
			bullet.update();

			// The branches are exclusive, so a cannonball damages at most one monster, tested in
			// the order shooter, whirlpool boss, charger; each test needs the monster risen
			// (active).
			if (bullet.x > width+100) {
				bullets.remove(i);
			} 
			else if (bossShooter.active && bossShooter.hitCheck(bullet.x, bullet.y, bullet.hitSize)) {
				bossShooter.hit();
				bossHealth -= bullet.damage;
				bullets.remove(i);
			} 
			else if (bossWhirlPool.active && bossWhirlPool.hitCheck(bullet.x, bullet.y, bullet.hitSize)) {
				bossWhirlPool.hit();
				bossHealth -= bullet.damage;
				bullets.remove(i);
			} 
			else if (bossCharger.active && bossCharger.hitCheck(bullet.x, bullet.y, bullet.hitSize)) {
				bossCharger.hit();
				bossHealth -= bullet.damage;
				bullets.remove(i);
			}
		}

		for (int i=bossBullets.size()-1;i>=0;i--) {
			BossBullet bullet = (BossBullet)bossBullets.get(i);
			bullet.update();

			if (bullet.x < -100) bossBullets.remove(i);

			// collide with player
			if (ship.hitCheck(bullet.x, bullet.y, bullet.hitSize) && ship.isDead == false && ship.hitTimer < 0) {
				// Boss bullets only hurt a living ship whose hitTimer has dropped below 0; with
				// hitTime 30 that gives about 30 frames of immunity, and a bullet arriving then
				// flies through without being removed.
				ship.hit();
				playerHealth -= bullet.damage;
				bossBullets.remove(i);
			}
		} 

		// whirlpools hit player
		if (bossWhirlPool.active && bossWhirlPool.whirlPoolHitCheck(ship.x + ship.hitX - ship.hitW/2, ship.x+
			ship.hitX + ship.hitW/2, ship.y+ship.hitY-ship.hitH/2, ship.y + ship.hitY + ship.hitH/2) && 
				ship.hitTimer < 0){
			// The ship's hitbox is passed as a box: with hitX 0, hitY 30, hitW 80, hitH 30 it
			// spans x-40..x+40 and y+15..y+45. The same box is used for monster contact below.
			ship.hit();
			playerHealth -= bossWhirlPool.whirlpoolDamage;
		}

		// monster collide with player
		if ( ship.hitTimer < 0 && (bossCharger.isBoxTouching(ship.x + ship.hitX - ship.hitW/2, ship.x+
			ship.hitX + ship.hitW/2, ship.y+ship.hitY-ship.hitH/2, ship.y + ship.hitY + ship.hitH/2)
			|| bossShooter.isBoxTouching(ship.x + ship.hitX - ship.hitW/2, ship.x+
			ship.hitX + ship.hitW/2, ship.y+ship.hitY-ship.hitH/2, ship.y + ship.hitY + ship.hitH/2)
			|| bossWhirlPool.isBoxTouching(ship.x + ship.hitX - ship.hitW/2, ship.x+
			ship.hitX + ship.hitW/2, ship.y+ship.hitY-ship.hitH/2, ship.y + ship.hitY + ship.hitH/2))
		) {
			// Touching any risen monster costs bossCharger.damage; all three monsters define
			// damage as 3, so the amount matches whichever was touched.
			ship.hit();
			playerHealth -= bossCharger.damage;
		}
		
		// finisher kills ship
		if (finisher.killShip && ship.isDead == false) {
			// hit() checks health before this subtraction, so the first frame only drops health by
			// 9999; killShip stays true, and the next frame's hit() sees health at or below 0 and
			// marks the ship dead.
			ship.hit();
			playerHealth -= 9999;
		}

		// lose if the ship has sunk
		if (ship.isDead && gameOver == false) playerLose();

		// win if boss health <= 0		
		if (bossHealth <= 0 && gameOver == false) playerWin();
		
		// advances the end screen fade
		if (gameOver) endGameTimer += endGameSpeed;

	}

	public void draw() {

		// Everything is cleared, then game state advances, then layers are painted: water, rear
		// cannonballs, monsters, ship, finisher, boss bullets, front cannonballs, health bars,
		// ending screens, and the intro on top.
		background(0);
		update();
				
		backdrop.draw();

		// back range draw
		for (int i=0;i<bullets.size();i++) {
			// Only cannonballs flagged as not in front are drawn here, behind the monsters and
			// ship; the rest are drawn after them.
			Bullet bullet = (Bullet) bullets.get(i);
			if (!bullet.inFront) bullet.draw();
		}

		bossWhirlPool.draw();
		bossShooter.draw();
		bossCharger.draw();

		ship.draw();
		finisher.draw();


		// Boss bullets are drawn above the ship and monsters.
		for (int i=0;i<bossBullets.size();i++) {
			((BossBullet)bossBullets.get(i)).draw();
		}
		
		// front range draw
		for (int i=0;i<bullets.size();i++) {
			Bullet bullet = (Bullet) bullets.get(i);
			if (bullet.inFront) bullet.draw();
		}

		drawHealth();

		// A finished game with a living ship means the player won.
		if (gameOver && ship.isDead == false) {
			
			// endGameTimer grows 0.5 per frame, so the black fade starts 360 frames after the win;
			// (timer-180)*2 then adds 1 alpha per frame, reaching full black after 255 more
			// frames.
			float fadeStart = 180;
			
			if (endGameTimer > fadeStart) {
				rectMode(CENTER);
				// rectMode(CENTER) with 3 extra pixels makes the rectangle cover the whole screen
				// edge to edge.
				fill(0, 0, 0, (endGameTimer-fadeStart)*2);
				rect(width/2, height/2, width+3, height+3);
			}

			// A new random colour tint every frame makes the win picture flicker; the image call
			// relies on imageMode(CENTER) left by drawHealth().
			tint(random(255), random(255), random(255), 255);
			image(winPic, width/2, height/2, width, height);
		} 
		
		// Lose screen: alpha endGameTimer-10 is negative, so invisible, for the first 20 frames,
		// then rises by 0.5 per frame.
		if (ship.isDead) {
			tint(255, 255, 255, endGameTimer-10);
			image(losePic, width/2, height/2, width, height);
		}

		if (startScreenTimer > 0) {
			// startScreenTimer is the alpha, so the intro fades out on top of everything while the
			// game already runs beneath it.
			tint(255, 255, 255, startScreenTimer);
			image(startPic, width/2, height/2);
		}
	}
	/**
	 * Draws both health bars by cutting one shared bar image to length with a per-frame pixel
	 * mask, then draws the frames over them, flashing red while the player or any monster is
	 * inside its hit timer. The player bar fills from the left and the boss bar from the right;
	 * health at or below 0 yields an empty bar. It leaves imageMode set to CENTER, which the
	 * ending screens in draw() rely on.
	 */
	public void drawHealth() {

		// health bars are cut to length with 0/255 pixel masks

		float barX = 310;
		float frameY = 50;
		float barY = frameY + 15;
		
		// Sets CENTER for the bars and also for the ending images drawn later in draw().
		imageMode(CENTER);
		
		// player bar mask, filled from the left
		int playerBarEdge = (int) map(playerHealth, 0, playerHealthStart, 0, healthBarPic.width);
		// playerBarEdge is a column index: with health 13 of 26 it is half the bar width, so only
		// the left half of the columns becomes opaque; negative health maps below 0 and hides
		// every column.
		for (int x=0;x<healthBarPic.width;x++) {
			
			int value = 0;
			if (x < playerBarEdge) value = 255;

			for (int y=0;y<healthBarPic.height;y++) {
				int index = y*healthBarPic.width + x;
				playerHealthMask[index] = value;
			}
		}
		
		// boss bar mask, filled from the right
		int bossBarEdge = (int) map(bossHealth, 0, bossHealthStart, healthBarPic.width, 0);
		// The boss mapping is reversed: full health (150) gives edge 0, so every column but the
		// first is shown; 75 gives half the width, showing the right half; 0 gives the full width
		// and hides all.
		for (int x=0;x<healthBarPic.width;x++) {
			
			int value = 0;
			if (x > bossBarEdge) value = 255;

			for (int y=0;y<healthBarPic.height;y++) {
				int index = y*healthBarPic.width + x;
				bossHealthMask[index] = value;
			}
		}

		// bars
		tint(214, 190, 124);
		// The same PImage is masked twice per frame; each mask() rewrites its alpha, so it must
		// come right before the image() call that uses it.
		healthBarPic.mask(playerHealthMask);
		image(healthBarPic, barX, barY);
		
		tint(217, 124, 119);
		healthBarPic.mask(bossHealthMask);
		image(healthBarPic, width-barX, barY);
		
		// frames
		
		if (bossShooter.hitTimer > 0 || bossCharger.hitTimer > 0 || bossWhirlPool.hitTimer > 0) {
			// With a rate of 10, frames whose count mod 10 is 6 to 9 are red, giving a flash four
			// frames out of every ten.
			int flashRate = 10;
			if (frameCount % flashRate > flashRate/2) {
				tint (255, 0, 0);
			} else {
				tint(255, 255, 255);
			}
		} else {
			tint(255, 255, 255);
		}
		image(bossHealthFrame, width-barX, frameY);
		
		if (ship.hitTimer > 0) {
			int flashRate = 10;
			if (frameCount % flashRate > flashRate/2) {
				tint (255, 0, 0);
			} else {
				tint(255, 255, 255);
			}
		} else {
			tint(255, 255, 255);
		}
		image(playerHealthFrame, barX, frameY);
	}


	/**
	 * Spawns a cannonball at the ship, alternating front and back lanes, unless the cooldown is
	 * still running or the ship is sunk.
	 */
	public void shootBullet() {
		// shotTimer rises once per frame in Ship.update() and shoot() resets it, so with shotTime
		// 20 a held key fires at most every 20 frames.
		if (ship.shotTimer  < ship.shotTime) return;
		if (ship.isDead) return;
		// Only the ship position is passed; the Bullet constructor adds the 35 or 25 px lane
		// offset to y.
		Bullet bullet = new Bullet(ship.x, ship.y, lastBulletInFront);
		bullets.add(bullet);
		ship.shoot();

		lastBulletInFront = !lastBulletInFront;
	}
	/**
	 * Fires one boss bullet from the shooter's muzzle in a random 45-degree fan chosen by its
	 * shootHigh flag, which BossShooter.shoot() toggles before each shot.
	 */
	public void shootBossBullet() {
		// Consumed immediately so the shot fires once per scheduled time rather than every frame.
		bossShooter.shooting = false;

		float angle; 
		// Screen y grows downward: 3π/4..π has positive sine and sends the shot left and down by
		// up to 45 degrees, while π..5π/4 sends it left and up.
		if (bossShooter.shootHigh) {
			angle = random(PI*3/4, PI);
		} else {
			angle = random(PI, PI*5/4);
		}

		// The muzzle is 30 px left of and 30 px above the shooter's centre.
		BossBullet bullet = new BossBullet(bossShooter.x + bossShooter.xShotOffset, 
		bossShooter.y + bossShooter.yShotOffset, angle);
		bossBullets.add(bullet);
	}
	public void playerLose() {
		// end game 
		gameOver = true;
		// The main song is muted rather than stopped, so song.position() keeps advancing under the
		// ending track.
		song.mute();
		deathSong.play();
	}
	public void playerWin() {
		gameOver = true;
		song.mute();
		winSong.play();
		// Sinking every monster is final: gameOver blocks their checkTiming calls, so no scheduled
		// raise brings them back.
		bossShooter.raise(-1);
		bossWhirlPool.raise(-1);
		bossCharger.raise(-1);
	}
	//**************************************************************
	//                       CLASSES
	//**************************************************************		

	class Backdrop {
		/**
		 * Scrolling water strip: x moves left each frame and numTiles copies of the tile are laid
		 * out from it.
		 */
		float x;  
		float speed;
		PImage pic;
		int numTiles;

		Backdrop() {
			x = 0;
			speed = 2; 
			pic = loadImage("data/pics/waterTile.jpg");
			numTiles = 4;
		}

		public void update() {
			// assume tiles are lined up horizontally, and divisible by screen width, and infinite.
			x -= speed;            
			// Shifting by exactly one tile width leaves the visible pattern unchanged, so the wrap
			// is invisible as long as the tiles still cover the screen.
			if (x < -width) {
				x += pic.width;
			}
		}

		public void draw() {
			tint(255, 255, 255);
			// CORNER mode is set here because all other drawing uses CENTER; drawHealth() switches
			// back before the ending screens.
			imageMode(CORNER);

			for (int i = 0;i<numTiles;i++) {
				image(pic, x + i*pic.width, 0);
			}
		}
	}            
	// --------------------------------------------------------------

	class BossBullet {
		/**
		 * Straight-line boss projectile whose velocity is fixed from its angle at creation.
		 */
		float x, y;   // location
		float angle;
		float hitSize = 30;
		float damage = 2;
		float inFrontOffset = 35;
		float inBackOffset = 25;
		float speed = 8;
		float xVel, yVel;

		PImage pic;
		float picOffsetX = 35;

		boolean killMe;

		BossBullet (float x, float y, float angle) {
			this.x = x;
			this.y = y;
			this.angle = angle;

			// speed 8 split by angle: at π the velocity is (-8, 0); at 3π/4 it is about (-5.66,
			// 5.66).
			this.xVel = cos(this.angle)*speed;
			this.yVel = sin(this.angle)*speed;

			killMe = false;
			pic = loadImage("data/pics/bossShot.png");
		}

		public void update() {
			x += xVel;
			y += yVel;

			if (x < 0) killMe = true;
		}
		public void draw() {
			imageMode(CENTER);

			pushMatrix();
			translate(x, y);
			// Rotating by angle+π points the local +x axis against the direction of travel, so the
			// following 35 px shift places the sprite behind the bullet's hit point.
			rotate(angle + PI);

			translate(picOffsetX, 0);
			tint(255, 255, 255);
			image(pic, 0, 0);
			popMatrix();
		}
	}

	// --------------------------------------------------------------

	class BossCharger {
		/**
		 * Monster that waits near the right edge and charges at the ship on scheduled beats, then
		 * returns to a random height. Like the other monsters, it rises out of the water by
		 * revealing more sprite rows each frame, and draw() shifts the sprite so the revealed rows
		 * sit above a fixed waterline. Collisions with it count only while it is risen.
		 */
		float x, y;
		// x, y refers to sprite center.
		// hit* describes the hitbox relative to x, y.

		boolean active;
		/**
		 * Both durations are in frames: a charge or a retreat covers its whole distance in 30
		 * frames.
		 */
		int chargeTime = 30;
		int retreatTime = 30;
		float chargeX = 180;
		float waitYPadding = 100;
		/**
		 * Read from width when the object is built, so with a 1200 px screen the resting x is
		 * 1020.
		 */
		float waitX = width-chargeX;
		int waitTime = 50;

		// calculated on the fly based on chargeTime and retreatTime
		float xVel = 0;
		/**
		 * Velocities persist between frames until a charge, a retreat or the clamp at waitX
		 * replaces them.
		 */
		float yVel = 0;

		// hitbox scaled to image
		float hitX = -70;
		float hitY = 30;
		float hitW = 140;
		float hitH = 50;

		// hit timer
		int hitTime = 25;
		int hitTimer = 0;

		PImage pic;

		/**
		 * raisingDir is +1, -1 or 0; raisingY is how many sprite rows are currently revealed above
		 * the water.
		 */
		float raisingDir = 0;
		float raisingSpeed = 2;
		float raisingY = 0;
		float raisingPadding = 50;
		float waveHeight = 10;

		// mask vars
		int maskValues[];
		/**
		 * Per-pixel flag for pixels whose original alpha is 100 or below; computed once because
		 * every later mask() call overwrites the image's alpha channel.
		 */
		boolean maskTrans[];
		int transThreshold = 100;

		float damage = 3;

		// timing stuff
		int raiseTimes[];
		/**
		 * Each next*Time is an index into its schedule array; the arrays must be ascending because
		 * only the entry at the index is ever tested.
		 */
		int nextRaiseTime = 0;
		int lowerTimes[];
		int nextLowerTime = 0;
		int moveTimes[];
		int nextMoveTime = 0;

		BossCharger () {

			x = waitX;
			y = height/2;
			pic = loadImage("data/pics/chargeMonster.png");
			maskValues = new int[pic.width*pic.height];

			// loadPixels() fills pic.pixels so the original alpha can be read before any mask is
			// applied.
			pic.loadPixels();
			maskTrans = new boolean[pic.width*pic.height];
			for (int i=0;i<maskTrans.length;i++) {
				maskTrans[i] = true;
				if (((pic.pixels[i] >> 24) & 0xFF) > transThreshold) maskTrans[i] = false;
			}

			// Schedules are built last, after the picture is loaded.
			setTimes();
		}

		public void update(int songPos) {

			// After the game ends no new raises, sinks or charges start, but motion already under
			// way continues.
			if (!gameOver) checkTiming(songPos);


			if (x < chargeX) {
				// go
				float targetY = random(waitYPadding, height-waitYPadding);
				// Retreat: with x at 170 the x velocity is (1020-170)/30 ≈ 28.3, so the next frame
				// is already past 180 and this target is picked only once.
				xVel = (waitX-x)/retreatTime;
				yVel = (targetY-y)/retreatTime;
			}
			// Reaching the resting x stops the retreat and pins the monster there.
			if (x > waitX) {
				x = waitX;
				xVel = 0;
				yVel = 0;
			}

			x += xVel;
			y += yVel;

			// Computed before this frame's raising step, so it reflects the previous frame's
			// height.
			active = raisingY > 0;

			// Raising stops once raisingY reaches pic.height minus 50 or drops to 0; raise()
			// clamps any overshoot the next time it is called.
			if (raisingDir != 0) {
				raisingY += raisingSpeed*raisingDir;
				if (raisingY >= pic.height - raisingPadding || raisingY <= 0) {
					raisingDir = 0;
				}
			}

			// create mask
			for (int x=0;x<pic.width;x++) {
				// Per column, the waterline sits 0 to 10 px above raisingY, set by Perlin noise
				// over column and time, so the water edge across the sprite looks wavy.
				int waveLine =  (int) (raisingY - (noise(x*0.1f, millis()*0.001f) * waveHeight));
				for (int y=0;y<pic.height;y++) {
					int index = y*pic.width + x;
					if (maskTrans[index]) {
						maskValues[index] = 0;
					} else {
						if (y <= waveLine) {
							maskValues[index] = 255;
						} else {
							maskValues[index] = 0;
						}
					}
				}
			}
			// Decremented every frame without a floor; only comparisons with 0 matter.
			hitTimer--;
		}
		/**
		 * At most one event of each kind fires per call, so if several schedule times passed since
		 * the last frame they fire on successive frames.
		 */
		public void checkTiming(int songPos) {
			if (nextRaiseTime < raiseTimes.length && songPos > raiseTimes[nextRaiseTime]) {
				raise(1);
				nextRaiseTime++;
			}
			if (nextLowerTime < lowerTimes.length &&  songPos > lowerTimes[nextLowerTime]) {
				raise(-1);
				nextLowerTime++;
			}
			if (nextMoveTime < moveTimes.length && songPos > moveTimes[nextMoveTime]) {
				// Charge: from x 1020 toward a ship at x 100 the x velocity is -920/30 ≈ -30.7,
				// and after about 28 frames x drops below 180, which triggers the retreat in
				// update().
				xVel = (ship.x - x) / chargeTime; 
				yVel = (ship.y - y) / chargeTime;
				nextMoveTime++;
			}
		}


		public void draw() {
			imageMode(CENTER);

			pushMatrix();
			// Image centre y+H-raisingY puts the bottom of the revealed rows at y+H/2 for every
			// raisingY, so the sprite appears to rise through a fixed water surface.
			translate(x, y + pic.height - raisingY);

			// Hit flash uses the same four-in-ten frame pattern as the health frames.
			if (hitTimer > 0 && frameCount % 10 > 5) {
				tint(255, 0, 0);
			} else {
				tint(255, 255, 255);
			}

			pic.mask(maskValues);
			image(pic, 0, 0);

			popMatrix();
		}


		public void hit() {
			hitTimer = hitTime;
		}
		/**
		 * Treats the bullet as a square of half-size bulletSize and tests for strict overlap with
		 * the hitbox, centred at x-70, y+30 and 140×50 here; it does not check active, so callers
		 * test that first.
		 */
		public boolean hitCheck(float bulletX, float bulletY, float bulletSize) {
			if (bulletX + bulletSize > x + hitX - hitW/2 && bulletX - bulletSize < x+hitX+hitW/2 &&
			bulletY + bulletSize > y + hitY - hitH/2 && bulletY - bulletSize < y+hitY+hitH/2) return true;
			return false;
		}
		/**
		 * Clamps the current height into range before setting the new direction, so a raise while
		 * sinking continues from where the monster is.
		 */
		public void raise(int dir) {
			raisingDir = dir;

			raisingY = constrain(raisingY, 0, pic.height - raisingPadding);
		}

		// box overlap check against the hitbox
		public boolean isBoxTouching(float boxLeft, float boxRight, float boxTop, float boxBottom) {

			// A submerged monster can never be touched; edges that only meet count as touching,
			// because the rejects below use strict comparisons.
			if (active == false)  return false;

			float bossLeft = x + hitX - hitW/2;
			float bossRight = x + hitX + hitW/2;
			float bossTop = y + hitY - hitH/2;
			float bossBottom = y + hitY + hitH/2;

			if (boxBottom < bossTop) return false;
			if (boxTop > bossBottom) return false;
			if (boxRight < bossLeft) return false;
			if (boxLeft > bossRight) return false;

			// overlap!
			return true;
		}


		/**
		 * Two risen windows, 16050–25500 ms and 81500–107600 ms; all charge times fall in the
		 * second window.
		 */
		public void setTimes() {
			raiseTimes = new int[2];
			lowerTimes = new int[2];

			raiseTimes[0] = 16050;
			lowerTimes[0] = 25500;

			raiseTimes[1] = 81500;
			lowerTimes[1] = 107600;

			ArrayList list = new ArrayList();

			list.add(82570);
			list.add(85720);
			list.add(88910);
			list.add(92020);
			list.add(95200);

			list.add(98160);
			list.add(101330);
			list.add(102100);
			list.add(102870);
			list.add(103680);
			list.add(104450);
			list.add(105260);

			// A final entry far beyond every other time.
			list.add(99999999);

			moveTimes = new int[list.size()];
			for (int i=0;i<list.size();i++) {
				// Entries were autoboxed as Integer when added, so they are cast back and unboxed
				// here.
				moveTimes[i] = (Integer) list.get(i);
			}
		}

		public void skipTo(int songPos) {
			for (int i=0;i<raiseTimes.length;i++) {
				// Leaves each index on the last entry already passed, not the one after it.
				if (songPos > raiseTimes[i]) nextRaiseTime = i;
			}
			for (int i=0;i<lowerTimes.length;i++) {
				if (songPos > lowerTimes[i]) nextLowerTime = i;
			}
			for (int i=0;i<moveTimes.length;i++) {
				if (songPos > moveTimes[i]) nextMoveTime = i;
			}
		}
	}


	// --------------------------------------------------------------
	class BossShooter {
		/**
		 * Monster that drifts in a noise-driven path around a point 400 px from the right edge and
		 * fires scheduled volleys, mostly 400 ms apart, with denser bursts late in the song. Its
		 * raise, mask, hit and skip logic follows the same pattern as BossCharger.
		 */
		float x, y;

		boolean active;

		/**
		 * Perlin noise is sampled at millis() times these rates, so larger values make the drift
		 * wander faster.
		 */
		float noiseSpeedX = 0.00018f;   // important vars
		float noiseSpeedY = 0.00020f;

		float xRange = 200;  // used only for creating noise
		float yRange = 300;

		/**
		 * yCenter swings ±100 px around mid-screen on a sine with a period of about 31.4 s (2π /
		 * 0.0002 ms).
		 */
		float xCenter, yCenter;
		float ySpeed = 0.0002f;
		float yPadding = 100;
		float yShotOffset = -30;
		float xShotOffset = -30;
		boolean shootHigh = true;
		boolean shooting = false;

		// hitbox
		float hitX = 25;
		float hitY = 10;
		float hitW = 40;
		float hitH = 100;

		int hitTime = 25;
		int hitTimer = 0;

		PImage pic;

		float raisingDir = 0;
		float raisingSpeed = 4;
		float raisingY = 0;
		float raisingPadding = 10;
		float waveHeight = 10;

		// mask vars
		int maskValues[];
		boolean maskTrans[];
		int transThreshold = 100;

		float damage = 3;

		// timing stuff
		int raiseTimes[];
		int nextRaiseTime = 0;
		int lowerTimes[];
		int nextLowerTime = 0;
		int shotTimes[];
		int nextShotTime = 0;

		BossShooter () {
			xCenter = width-400;
			yCenter = height/2;

			x = xCenter;
			y = yCenter;

			pic = loadImage("data/pics/shooterBoss.png");
			maskValues = new int[pic.width*pic.height];

			pic.loadPixels();
			maskTrans = new boolean[pic.width*pic.height];
			for (int i=0;i<maskTrans.length;i++) {
				maskTrans[i] = true;
				if (((pic.pixels[i] >> 24) & 0xFF) > transThreshold) maskTrans[i] = false;
			}
			setTiming();
		}

		public void update(int songPos) {

			// create movement
			yCenter = height/2 + sin(millis()*ySpeed)*yPadding;
			// noise() returns 0..1, so x stays within ±200 px of xCenter and y within ±300 px of
			// yCenter; the second argument 1 chooses the noise row this monster samples.
			x = xCenter + (noise(millis()*noiseSpeedX, 1) * xRange*2 - xRange);
			y = yCenter + (noise(millis()*noiseSpeedY, 1) * yRange*2 - yRange);

			if (raisingDir != 0) {
				raisingY += raisingSpeed*raisingDir;
				if (raisingY >= pic.height - raisingPadding || raisingY <= 0) {
					raisingDir = 0;
				}
			}
			// Here active is computed after the raising step, unlike in BossCharger.
			active = raisingY > 0;

			// create mask
			for (int x=0;x<pic.width;x++) {
				int waveLine =  (int) (raisingY - (noise(x*0.1f, millis()*0.001f) * waveHeight));
				for (int y=0;y<pic.height;y++) {
					int index = y*pic.width + x;
					if (maskTrans[index]) {
						maskValues[index] = 0;
					} else {
						if (y <= waveLine) {
							maskValues[index] = 255;
						} else {
							maskValues[index] = 0;
						}
					}
				}
			}
			hitTimer--;

			// Runs last, so a shot scheduled this frame sets shooting in time for update() to read
			// it right afterwards.
			if (!gameOver) checkTiming(songPos);
		}

		public void checkTiming(int songPos) {

			if (nextRaiseTime < raiseTimes.length && songPos > raiseTimes[nextRaiseTime]) {
				raise(1);
				nextRaiseTime++;
			}
			if (nextLowerTime < lowerTimes.length &&  songPos > lowerTimes[nextLowerTime]) {
				raise(-1);
				nextLowerTime++;
			}
			if (nextShotTime < shotTimes.length && songPos > shotTimes[nextShotTime]) {
				shoot();
				nextShotTime++;
			}

		}

		public void draw() {
			imageMode(CENTER);

			pushMatrix();
			translate(x, y + pic.height - raisingY);

			if (hitTimer > 0 && frameCount % 10 > 5) {
				tint(255, 0, 0);
			} else {
				tint(255, 255, 255);
			}

			pic.mask(maskValues);
			image(pic, 0, 0);

			popMatrix();
		}

		public void shoot() {  
			// Toggling before every shot alternates the downward and upward fans used by
			// shootBossBullet().
			shootHigh = !shootHigh;

			shooting = true;
		}


		public void hit() {
			hitTimer = hitTime;
		}
		public boolean hitCheck(float bulletX, float bulletY, float bulletSize) {
			if (bulletX + bulletSize > x + hitX - hitW/2 && bulletX - bulletSize < x+hitX+hitW/2 &&
			bulletY + bulletSize > y + hitY - hitH/2 && bulletY - bulletSize < y+hitY+hitH/2) return true;
			return false;
		}
		public void raise(int dir) {
			raisingDir = dir;
			raisingY = constrain(raisingY, 0, pic.height - raisingPadding);
		}
		public boolean isBoxTouching(float boxLeft, float boxRight, float boxTop, float boxBottom) {

			if (active == false)  return false;

			float bossLeft = x + hitX - hitW/2;
			float bossRight = x + hitX + hitW/2;
			float bossTop = y + hitY - hitH/2;
			float bossBottom = y + hitY + hitH/2;

			if (boxBottom < bossTop) return false;
			if (boxTop > bossBottom) return false;
			if (boxRight < bossLeft) return false;
			if (boxLeft > bossRight) return false;

			// overlap!
			return true;
		}
		/**
		 * Three risen windows with their matching shot lists; every shot list is appended in
		 * ascending time order, which checkTiming depends on.
		 */
		public void setTiming() {
			raiseTimes = new int[3];
			lowerTimes = new int[3];

			raiseTimes[0] = 12900;
			lowerTimes[0] = 25500;

			raiseTimes[1] = 31400;
			lowerTimes[1] = 69500;

			raiseTimes[2] = 138800;
			lowerTimes[2] = 162800;


			ArrayList list = new ArrayList();

			int rapidEnd =  37660;
			int rapidIncrement = 400;

			// Integer division gives 37660/400 = 94 shots, from 31840 to 31840+93*400 = 69040,
			// which ends just before the 69500 sink.
			for (int i=0;i<rapidEnd/rapidIncrement;i++) {
				list.add(31840 + i*rapidIncrement);
			}

			int laterStart = 139200;
			int laterEnd = 150250;

			int laterIncrement = 400;

			// 139200 to 150000 in 400 ms steps gives 28 shots.
			for (int i=laterStart;i<laterEnd;i+=laterIncrement) {
				list.add(i);
			}

			int laterToEnd = 151130;
			// Then every 100 ms from 150250 to 151050: 9 shots.
			for (int i=laterEnd;i<laterToEnd;i+=100) {
				list.add(i);
			}

			int cassetteStart = 151900;
			int cassetteEnd = 159000;
			int cassetteIncrement = 3181;
			int cassetteTimes[] = new int[5];
			cassetteTimes[0] = 0;
			cassetteTimes[1] = 1331; 
			cassetteTimes[2] = 1493; 
			cassetteTimes[3] = 2190; 
			cassetteTimes[4] = 2337; 


			// Starts at 151900, 155081 and 158262 (the next, 161443, is past 159000), each adding
			// five offset shots, so 15 in total, the last at 160599.
			for (int i=cassetteStart;i<cassetteEnd;i+=cassetteIncrement) {
				for (int j=0;j<cassetteTimes.length;j++) {
					list.add(i + cassetteTimes[j]);
				}
			}

			// Two closing shots 100 ms apart, after the last burst and before the 162800 sink.
			list.add(161360);
			list.add(161360 + 100);



			shotTimes = new int[list.size()];
			for (int i=0;i<list.size();i++) {
				shotTimes[i] = (Integer) list.get(i);
			}
		}

		public void skipTo(int songPos) {
			for (int i=0;i<raiseTimes.length;i++) {
				if (songPos > raiseTimes[i]) nextRaiseTime = i;
			}
			for (int i=0;i<lowerTimes.length;i++) {
				if (songPos > lowerTimes[i]) nextLowerTime = i;
			}
			for (int i=0;i<shotTimes.length;i++) {
				if (songPos > shotTimes[i]) nextShotTime = i;
			}
		}
	}

	// --------------------------------------------------------------

	class BossWhirlPool {
		/**
		 * Monster that wanders around a point left of centre with six whirlpools circling it;
		 * scheduled beats push the whirlpools outward by a strength, and they drift back in. Its
		 * raise, mask, hit and skip logic follows the same pattern as BossCharger.
		 */
		float x, y;

		boolean active;

		/**
		 * These rates set how fast the noise-driven drift changes.
		 */
		float noiseSpeedX = 0.00030f;   // important vars
		float noiseSpeedY = 0.00020f;

		float xRange = 300;  // used only for creating noise
		float yRange = 300;

		float xCenter, yCenter;
		float ySpeed = 0.0002f;
		float yPadding = 100;
		float xSpeed = 0.0007f;
		float xPadding = 100;
		/**
		 * The horizontal centre oscillates between 350 and 550 px: width/2 (600), ±100 from
		 * xPadding, shifted by -150.
		 */
		float xShift = -150;

		// hitbox
		float hitX = 15;
		float hitY = 10;
		float hitW = 60;
		float hitH = 140;

		int hitTime = 25;
		int hitTimer = 0;

		PImage pic;

		float raisingDir = 0;
		float raisingSpeed = 4;
		float raisingY = 0;
		float raisingPadding = 10;
		float waveHeight = 10;

		// mask vars
		int maskValues[];
		boolean maskTrans[];
		int transThreshold = 100;

		/**
		 * Six pools started 60 degrees apart (2π/6) by the constructor.
		 */
		WhirlPool whirlpools[] = new WhirlPool[6];
		/**
		 * Damage of a whirlpool touch, separate from the 3 points for touching the monster itself.
		 */
		float whirlpoolDamage = 2;

		float damage = 3;

		// timing stuff
		int raiseTimes[];
		int nextRaiseTime = 0;
		int lowerTimes[];
		int nextLowerTime = 0;
		int whirlTimes[];
		/**
		 * Parallel to whirlTimes: entry i gives the outward push fired at whirlTimes[i].
		 */
		int whirlStrength[];
		int nextWhirlTime = 0;

		BossWhirlPool () {

			xCenter = width-400;
			yCenter = height/2;


			x = xCenter;
			y = yCenter;

			pic = loadImage("data/pics/whirlpoolMonster.png");
			maskValues = new int[pic.width*pic.height];

			pic.loadPixels();
			maskTrans = new boolean[pic.width*pic.height];
			for (int i=0;i<maskTrans.length;i++) {
				maskTrans[i] = true;
				if (((pic.pixels[i] >> 24) & 0xFF) > transThreshold) maskTrans[i] = false;
			}
			float increment = PI*2/whirlpools.length;
			for (int i=0;i<whirlpools.length;i++) {
				whirlpools[i] = new WhirlPool(i*increment);
			}
			setTiming();
		}

		public void update(int songPos) {

			// create movement
			yCenter = height/2 + sin(millis()*ySpeed)*yPadding;
			xCenter = width/2 + sin(millis()*xSpeed)*xPadding + xShift;

			// The noise row 1000 keeps this path different from the shooter's, which samples row
			// 1.
			x = xCenter + (noise(millis()*noiseSpeedX, 1000) * xRange*2 - xRange);
			y = yCenter + (noise(millis()*noiseSpeedY, 1000) * yRange*2 - yRange);

			active = raisingY > 0;

			if (raisingDir != 0) {
				raisingY += raisingSpeed*raisingDir;
				for (int i=0;i<whirlpools.length;i++) {
					// Pool size follows the raise from 0 when submerged to 1 when fully up, and is
					// only updated while moving.
					whirlpools[i].imageScale = map(raisingY, 0, pic.height - raisingPadding, 0, 1);
				}
				if (raisingY >= pic.height - raisingPadding || raisingY <= 0) {
					raisingDir = 0;
				}
			}

			// create mask
			for (int x=0;x<pic.width;x++) {
				int waveLine =  (int) (raisingY - (noise(x*0.1f, millis()*0.001f) * waveHeight));
				for (int y=0;y<pic.height;y++) {
					int index = y*pic.width + x;
					if (maskTrans[index]) {
						maskValues[index] = 0;
					} else {
						if (y <= waveLine) {
							maskValues[index] = 255;
						} else {
							maskValues[index] = 0;
						}
					}
				}
			}
			// Scheduled pushes are applied before the pools move this frame, so a push shows on
			// the same frame.
			if (!gameOver) checkTiming(songPos);
			hitTimer--;

			// move whirlpools around boss
			for (int i=0;i<whirlpools.length;i++) {
				// Pools orbit the monster's current position, so they follow its drift.
				whirlpools[i].update(x, y);
			}
		}

		public void checkTiming(int songPos) {
			if (nextRaiseTime < raiseTimes.length && songPos > raiseTimes[nextRaiseTime]) {
				raise(1);
				nextRaiseTime++;
			}
			if (nextLowerTime < lowerTimes.length &&  songPos > lowerTimes[nextLowerTime]) {
				raise(-1);
				nextLowerTime++;
			}
			if (nextWhirlTime < whirlTimes.length && songPos > whirlTimes[nextWhirlTime]) {
				// The push strength is read at the same index as the time, so the two arrays must
				// stay aligned.
				setPools(whirlStrength[nextWhirlTime]);
				nextWhirlTime++;
			}
		}

		public void draw() {

			imageMode(CENTER);

			pushMatrix();
			translate(x, y + pic.height - raisingY);

			if (hitTimer > 0 && frameCount % 10 > 5) {
				tint(255, 0, 0);
			} else {
				tint(255, 255, 255);
			}

			pic.mask(maskValues);
			image(pic, 0, 0);

			popMatrix();

			// Pools are drawn only while risen, after the monster; they rely on the CENTER image
			// mode set above.
			if (active) {
				tint(255, 255, 255);
				for (int i=0;i<whirlpools.length;i++) {
					whirlpools[i].draw();
				}
			}
		}

		public void hit() {
			hitTimer = hitTime;
		}

		/**
		 * Adds the same outward push to every pool; each pool then pulls back 6 px per frame.
		 */
		public void setPools(float strength) {
			for (int i=0;i<whirlpools.length;i++) {
				whirlpools[i].setDist(strength);
			}
		}

		public boolean hitCheck(float bulletX, float bulletY, float bulletSize) {
			if (bulletX + bulletSize > x + hitX - hitW/2 && bulletX - bulletSize < x+hitX+hitW/2 &&
			bulletY + bulletSize > y + hitY - hitH/2 && bulletY - bulletSize < y+hitY+hitH/2) return true;
			return false;
		}

		/**
		 * Returns true if any one of the six pools overlaps the given box, but only once the
		 * monster is at full height.
		 */
		public boolean whirlPoolHitCheck(float boxLeft, float boxRight, float boxTop, float boxBottom) {
			// whirlpools only hurt once the boss is fully raised
			if (raisingY < pic.height - raisingPadding) return false;

			// The first overlapping pool ends the search, so a frame deals whirlpool damage at
			// most once.
			for (int i=0;i<whirlpools.length;i++) {
				if (whirlpools[i].checkHit(boxLeft, boxRight, boxTop, boxBottom)) return true;
			}
			return false;
		}


		public void raise(int dir) {
			raisingDir = dir;

			raisingY = constrain(raisingY, 0, pic.height - raisingPadding);
		}
		public boolean isBoxTouching(float boxLeft, float boxRight, float boxTop, float boxBottom) {

			if (active == false)  return false;

			float bossLeft = x + hitX - hitW/2;
			float bossRight = x + hitX + hitW/2;
			float bossTop = y + hitY - hitH/2;
			float bossBottom = y + hitY + hitH/2;

			if (boxBottom < bossTop) return false;
			if (boxTop > bossBottom) return false;
			if (boxRight < bossLeft) return false;
			if (boxLeft > bossRight) return false;

			// overlap!
			return true;
		}

		/**
		 * Builds whirlTimes and whirlStrength in lockstep; entries must be ascending in time for
		 * checkTiming.
		 */
		public void setTiming() {
			raiseTimes = new int[3];
			lowerTimes = new int[3];

			raiseTimes[0] = 19120;
			lowerTimes[0] = 25500;

			raiseTimes[1] = 69500;
			lowerTimes[1] = 81500;

			raiseTimes[2] = 113900;
			lowerTimes[2] = 150000;


			ArrayList list = new ArrayList();
			ArrayList strengths = new ArrayList();

			int cassetteStart = 69900;
			int cassetteEnd = 80000;
			int cassetteIncrement = 1565;

			int cassetteTimes[] = new int[5];
			cassetteTimes[0] = 0;
			cassetteTimes[1] = 400;
			cassetteTimes[2] = 566;
			cassetteTimes[3] = 800;
			cassetteTimes[4] = 1220;

			int cassetteStrengths[] = new int[5];
			cassetteStrengths[0] = 150;
			cassetteStrengths[1] = 20;
			cassetteStrengths[2] = 20;
			cassetteStrengths[3] = 80;
			cassetteStrengths[4] = 80;

			// 69900 to 79290 in 1565 ms steps gives 7 groups of 5 pushes, all inside the
			// 69500–81500 window.
			for (int i = cassetteStart; i < cassetteEnd; i += cassetteIncrement) {
				for (int j = 0; j < cassetteTimes.length; j++) {
					list.add(i + cassetteTimes[j]);
					strengths.add(cassetteStrengths[j]);
				}
			}

			// One large push of 200 at 81000, just before the 81500 sink.
			list.add(81000);
			strengths.add(200);

			int cassetteStart2 = 114080;
			int cassetteEnd2 = 137300;
			int cassetteIncrement2 = 1575;

			int cassetteTimes2[] = new int[5];
			cassetteTimes2[0] = 0;
			cassetteTimes2[1] = 100;
			cassetteTimes2[2] = 460;
			cassetteTimes2[3] = 860;
			cassetteTimes2[4] = 1260;

			int cassetteStrengths2[] = new int[5];
			cassetteStrengths2[0] = 60;
			cassetteStrengths2[1] = 60;
			cassetteStrengths2[2] = 40;
			cassetteStrengths2[3] = 40;
			cassetteStrengths2[4] = 40;

			// 15 groups from 114080 in 1575 ms steps; times from 124940 to 126280 are skipped,
			// leaving a hole that the gap pattern fills.
			for (int i = cassetteStart2; i < cassetteEnd2; i += cassetteIncrement2) {
				for (int j = 0; j < cassetteTimes2.length; j++) {
					if (i + cassetteTimes2[j] < 124940 || i + cassetteTimes2[j] > 126280) {
						list.add(i + cassetteTimes2[j]);
						strengths.add(cassetteStrengths2[j]);
					}
				}
			}

			// fill the gap left above with its own pattern
			int gapTimes[] = new int[4];
			// These four times fall inside the skipped range.
			gapTimes[0] = 125430;
			gapTimes[1] = 126000;
			gapTimes[2] =   126180;
			gapTimes[3] =  126350;

			int index = 0;
			// Finds the first kept time at or after 125430; here that is 126365 (123530+... groups
			// end at 124790, the next kept is 125105+1260), so all four are inserted before it and
			// the order stays ascending.
			while ((Integer) list.get(index) < gapTimes[0]) {
				index++;
			}
			// Both lists are inserted at the same positions so times and strengths stay paired.
			for (int j = 0; j < gapTimes.length; j++) {
				list.add(index + j, gapTimes[j]);
				strengths.add(index + j, 100);
			}


			int turretStart = 137580;
			int turretEnd = 139010;
			int turretIncrement = 210;

			// Seven pushes of 70 every 210 ms, from 137580 to 138840.
			for (int i=turretStart;i<turretEnd;i+=turretIncrement) {
				list.add(i);
				strengths.add(70);
			}

			int eachEnd = 149500;
			int eachIncrement = 1579;

			int eachTimes[] = new int[5];
			eachTimes[0] = 0;
			eachTimes[1] = 372;
			eachTimes[2] = 690;
			eachTimes[3] = 998;
			eachTimes[4] = 1684;

			int eachTimesSt[] = new int[5];
			eachTimesSt[0] = 40;
			eachTimesSt[1] = 40;
			eachTimesSt[2] = 40;
			eachTimesSt[3] = 40;
			eachTimesSt[4] = 40;


			for (int i=139400;i<eachEnd;i+=eachIncrement) {
				// Only the first three offsets (0, 372 and 690) are used, in 7 groups from 139400
				// to 148874.
				for (int j=0;j<3;j++) {
					list.add(i + eachTimes[j]);
					strengths.add(eachTimesSt[j]);
				}
			}

			// set!
			whirlTimes = new int[list.size()];
			// Both lists have the same length because every add paired a time with a strength.
			whirlStrength = new int[strengths.size()];
			for (int i=0;i<list.size();i++) {
				whirlTimes[i] = (Integer) list.get(i);
				whirlStrength[i] = (Integer) strengths.get(i);
			}
		}

		public void skipTo(int songPos) {
			for (int i=0;i<raiseTimes.length;i++) {
				if (songPos > raiseTimes[i]) nextRaiseTime = i;
			}
			for (int i=0;i<lowerTimes.length;i++) {
				if (songPos > lowerTimes[i]) nextLowerTime = i;
			}
			for (int i=0;i<whirlTimes.length;i++) {
				if (songPos > whirlTimes[i]) nextWhirlTime = i;
			}
		}
	}


	// --------------------------------------------------------------


	class Bullet {
		/**
		 * Player cannonball that flies right 8 px per frame while spinning; inFront picks its lane
		 * and its draw layer.
		 */
		float x, y;   // location

		float inFrontOffset = 35;
		float inBackOffset = 25;
		float speed = 8;

		PImage pic;

		float hitSize = 14;
		float damage = 1;
		float curAngle = 0;
		float rotSpeed = 0.2f;

		boolean killMe;
		boolean inFront;

		Bullet (float x, float y, boolean inFront) {
			this.x = x;
			this.inFront = inFront;
			// Front shots sit 35 px below the ship's centre and back shots 25 px below, so
			// alternating shots form two lanes.
			if (this.inFront) {
				this.y = y + inFrontOffset;
			} else {
				this.y = y + inBackOffset;
			}

			killMe = false;
			pic = loadImage("data/pics/cannonball.png");
		}

		public void update() {
			x += speed;
			if (x > width+100) killMe = true;

			curAngle += rotSpeed;
		}

		public void draw() {
			imageMode(CENTER);

			pushMatrix();
			translate(x, y);
			// curAngle grows 0.2 rad per frame, so a cannonball turns about once every 31 frames.
			rotate(curAngle);
			tint(255, 255, 255);
			image(pic, 0, 0);
			popMatrix();
		}
	}

	// --------------------------------------------------------------
	class Finisher {

		/**
		 * Monster that surfaces under the ship at the scheduled time and kills it once it has
		 * risen far enough.
		 */
		float x, y;   // location
		boolean active;

		/**
		 * Drawn 30 px above the ship's centre, so it surfaces around the ship.
		 */
		float yOffset = -30;

		PImage pic;

		/**
		 * At 10 px per frame, raisingY passes 60 on the 7th frame after rising starts, and
		 * killShip is never cleared afterwards.
		 */
		float killHeight = 60;
		boolean killShip = false;

		float raisingDir = 0;
		float raisingSpeed = 10;
		float raisingY = 0;
		float raisingPadding = 50;
		float waveHeight = 10;

		// mask vars
		int maskValues[];
		boolean maskTrans[];
		int transThreshold = 100;

		int nextRaiseTime = 0;
		int raiseTimes[];
		int lowerTimes[];
		int nextLowerTime = 0;

		Finisher() {
			pic = loadImage("data/pics/whirlpoolMonsterFinisher.png");
			maskValues = new int[pic.width*pic.height];

			pic.loadPixels();
			maskTrans = new boolean[pic.width*pic.height];
			for (int i=0;i<maskTrans.length;i++) {
				maskTrans[i] = true;
				if (((pic.pixels[i] >> 24) & 0xFF) > transThreshold) maskTrans[i] = false;
			}
			setTimes();
		}

		public void update(int songPos) {
			// follows the ship
			checkTiming(songPos);
			// Its position is copied from the ship every frame, so it cannot be dodged; killShip
			// depends only on its height.
			x = ship.x;
			y = ship.y + yOffset;
			active = raisingY > 0;


			if (raisingDir != 0) {
				raisingY += raisingSpeed*raisingDir;
				if (raisingY >= pic.height - raisingPadding || raisingY <= 0) {
					raisingDir = 0;
				}
			}

			// create mask
			for (int x=0;x<pic.width;x++) {
				int waveLine =  (int) (raisingY - (noise(x*0.1f, millis()*0.001f) * waveHeight));
				for (int y=0;y<pic.height;y++) {
					int index = y*pic.width + x;
					if (maskTrans[index]) {
						maskValues[index] = 0;
					} else {
						if (y <= waveLine) {
							maskValues[index] = 255;
						} else {
							maskValues[index] = 0;
						}
					}
				}
			}

			if (raisingY > killHeight) killShip = true;
		}
		/**
		 * Unlike the other monsters, this has no gameOver check of its own; the caller only
		 * updates it before the game ends.
		 */
		public void checkTiming(int songPos) {


			if (nextRaiseTime < raiseTimes.length && songPos > raiseTimes[nextRaiseTime]) {
				raise(1);
				nextRaiseTime++;
			}
			if (nextLowerTime < lowerTimes.length &&  songPos > lowerTimes[nextLowerTime]) {
				raise(-1);
				nextLowerTime++;
			}
		}

		public void draw() {
			imageMode(CENTER);

			pushMatrix();
			// Uses the same waterline placement as the other monsters, with no hit flash.
			translate(x, y + pic.height - raisingY);

			tint(255, 255, 255);
			pic.mask(maskValues);
			image(pic, 0, 0);

			popMatrix();
		}

		public void raise(int dir) {
			raisingDir = dir;

			raisingY = constrain(raisingY, 0, pic.height - raisingPadding);
		}
		/**
		 * A single rise at 167820 ms and a sink at 169050 ms.
		 */
		public void setTimes() {

			raiseTimes = new int[1];
			raiseTimes[0] = 167820;

			lowerTimes = new int[1];
			lowerTimes[0] = 169050;
		}
		/**
		 * Same index rule as the other skipTo methods.
		 */
		public void skipTo(int songPos) {
			for (int i=0;i<raiseTimes.length;i++) {
				if (songPos > raiseTimes[i]) nextRaiseTime = i;
			}
			for (int i=0;i<lowerTimes.length;i++) {
				if (songPos > lowerTimes[i]) nextLowerTime = i;
			}
		}
	}

	// --------------------------------------------------------------
	// --------------------------------------------------------------

	class Ship {
		/**
		 * Player ship: moved by keys, clamped to the screen, rocking gently, and sinking row by
		 * row once dead.
		 */
		float x, y;
		float moveSpeed = 5;
		float padding = 50; //how much to stay from edge

		// bobbing animation
		float bobAngle = 0;
		/**
		 * bobAngle swings about ±0.1 rad, reversing whenever it passes the limit, which takes
		 * about 40 frames per half swing.
		 */
		float bobSpeed = 0.005f;
		float bobMax = 0.1f;

		/**
		 * Minimum number of frames between shots; shotTimer counts frames since the last one.
		 */
		int shotTime = 20;
		int shotTimer = 0;

		// hitbox
		float hitX = 0;
		/**
		 * Hitbox centre 30 px below the ship's centre, 80×30 px in size.
		 */
		float hitY = 30;
		float hitW = 80;
		float hitH = 30;

		/**
		 * Frames of flashing and immunity after a hit; hitTimer must fall below 0 before the next
		 * hit counts.
		 */
		int hitTime = 30;
		int hitTimer = 0;

		PImage pic;
		boolean isDead;
		int sinkingMask[];
		boolean maskTrans[];
		int transThreshold = 100;
		/**
		 * Number of sprite rows still above water while sinking; it starts at the full height.
		 */
		float sinkingY;
		float sinkingSpeed = 4;


		Ship () {
			x = 100; 
			y = height/2;
			isDead = false;
			pic = loadImage("data/pics/ship.png");

			sinkingMask = new int[pic.width*pic.height];
			sinkingY = pic.height;

			// Original alpha is captured before any mask() call, because masks overwrite it.
			pic.loadPixels();
			maskTrans = new boolean[pic.width*pic.height];
			for (int i=0;i<maskTrans.length;i++) {
				maskTrans[i] = true;
				if (((pic.pixels[i] >> 24) & 0xFF) > transThreshold) maskTrans[i] = false;
			}
		}

		public void update() {

			shotTimer++;
			hitTimer--;

			// Clamping after the key moves keeps the ship at least 50 px inside every screen edge.
			if (x < padding) x = padding;
			if (x > width - padding) x = width - padding;
			if (y < padding) y = padding;
			if (y > height - padding) y = height - padding;  

			bobAngle += bobSpeed;
			if (bobAngle > bobMax || bobAngle < -bobMax) bobSpeed *= -1;   

			// Apply mask to create sinking ship, done per pixel.
			if (isDead) {
				// Each frame removes 4 rows; once sinkingY goes below 0, every row is hidden.
				sinkingY -= sinkingSpeed;
				for (int x=0;x<pic.width;x++) {
					for (int y=0;y<pic.height;y++) {
						int index = y*pic.width + x;
						sinkingMask[index] = 255;
						if (maskTrans[index]) sinkingMask[index] = 0;

						// Rows below sinkingY are hidden on top of the originally transparent
						// pixels.
						if (y > sinkingY) sinkingMask[index] = 0;
					}
				}
			}
		}

		public void draw() {

			imageMode(CENTER);
			pushMatrix();

			translate(x, y);
			// Shifting down by pic.height - sinkingY keeps the bottom of the visible rows on a
			// fixed line, so the ship appears to slide under the water.
			if (isDead) translate(0, pic.height - sinkingY);

			// The mask is applied only after death, so a living ship keeps its original alpha.
			if (isDead) pic.mask(sinkingMask);
			// Rotation is applied after the sinking shift, so it rocks around the moved centre.
			rotate(bobAngle);

			if (hitTimer > 0 && frameCount % 10 > 5) {
				tint(255, 0, 0);
			} else {
				tint(255, 255, 255);
			}

			image(pic, 0, 0);
			popMatrix();
		}

		/**
		 * A dead ship ignores movement input.
		 */
		public void moveShip(int dx, int dy) {
			if (isDead)  return;
			x += moveSpeed*dx;
			y += moveSpeed*dy;  
		}
		public void shoot() {
			shotTimer = 0;
		}

		/**
		 * Starts the immunity and flash timer and decides death.
		 */
		public void hit() {
			// already dead!
			if (isDead)  return;

			hitTimer = hitTime;

			// Death depends on playerHealth at call time; callers subtract damage after calling,
			// so a hit that brings health to 0 is only fatal when the next hit arrives.
			if (playerHealth <= 0) isDead = true;
		}

		/**
		 * Same strict square-against-box overlap test used by the monsters.
		 */
		public boolean hitCheck(float bulletX, float bulletY, float bulletSize) {
			if (bulletX + bulletSize > x + hitX - hitW/2 && bulletX - bulletSize < x+hitX+hitW/2 &&
			bulletY + bulletSize > y + hitY - hitH/2 && bulletY - bulletSize < y+hitY+hitH/2) return true;
			return false;
		}
	}


	// --------------------------------------------------------------
	class WhirlPool {

		/**
		 * One whirlpool orbiting a centre that its owner passes in on every update.
		 */
		float x, y;
		/**
		 * Half-size of its square hit area: a quarter of the image width.
		 */
		float hitSize;


		/**
		 * Pixels per frame the pool moves back toward minDist after a push.
		 */
		float retreatSpeed = 6;
		float minDist = 150;    // closest distance to the boss

		float distFromCenter = minDist;
		float curAngle;
		/**
		 * Orbit step in radians per frame; a full circle takes about 628 frames.
		 */
		float rotSpeed = -0.01f;
		float spinAngle = 0;
		float spinSpeed = 0.1f;
		float imageScale = 1;

		/**
		 * Vertical squash applied before spinning, so the pool looks like a flat ellipse on the
		 * water.
		 */
		float crunch = 0.5f;

		PImage pic;

		WhirlPool(float curAngle) {
			pic = loadImage("data/pics/whirlpool.png");

			// Integer division on the image width before it is stored as a float.
			hitSize = pic.width/4;
			this.curAngle = curAngle;
		}
		public void update(float centerX, float centerY) {
			curAngle += rotSpeed;
			x = centerX + cos(curAngle)*distFromCenter;
			y = centerY + sin(curAngle)*distFromCenter;

			spinAngle += spinSpeed;

			// A push of 150 takes the distance from 150 to 300, and it returns in 25 frames of 6
			// px.
			if (distFromCenter > minDist) {
				distFromCenter -= retreatSpeed;
			}
		}
		public void draw() {

			pushMatrix();
			translate(x, y);
			// Order matters: squash, then spin, then size, so the spin happens inside the
			// flattened ellipse.
			scale(1, crunch);
			rotate(spinAngle);
			scale(imageScale, imageScale);
			image(pic, 0, 0);
			popMatrix();
		}
		public void setDist(float distance) {
			distFromCenter += distance;
			// Keeps the distance from ever going below minDist.
			distFromCenter = max(minDist, distFromCenter);
		}

		/**
		 * Overlap between the pool's square of half-size hitSize and the given box, using strict
		 * comparisons.
		 */
		public boolean checkHit(float boxLeft, float boxRight, float boxTop, float boxBottom) {
			if (x + hitSize > boxLeft && x - hitSize < boxRight && y + hitSize > boxTop
			&& y - hitSize < boxBottom) return true;
			return false;
		}
	}

		/**
		 * Letter keys report their uppercase code, so 'A' matches with or without shift; space
		 * reports 32, which is ' '.
		 */
		public void keyPressed() {
			if (keyCode >= 0 && keyCode < keysDown.length) keysDown[keyCode] = true;
		}

		public void keyReleased() {
			if (keyCode >= 0 && keyCode < keysDown.length) keysDown[keyCode] = false;
		}

		/**
		 * Releases the main song and the Minim engine before the applet shuts down.
		 */
		public void stop() {

			song.close();
			minim.stop();

			super.stop();
		}
		/**
		 * Starts the sketch by class name with a white background colour argument.
		 */
		static public void main(String args[]) {
			PApplet.main(new String[] { 
			"--bgcolor=#FFFFFF", "SonsOfTheWaves"
		}
	);
}
}
