/*
 * Starts the game through main, finds its window and registers this test as a "pre" hook, so the
 * sketch runs a test task once before each draw. Tests hand work to that hook through onFrame and
 * block until it returns a value, so every read and write of game state happens on the sketch's
 * own thread between frames. The volatile task and result fields are the state the test thread and
 * the sketch thread share. skipTo moves the song and every boss to one time in a single frame, and
 * assertAbout checks that later events follow the song's position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each test starts the game as main does and plays it with the player's keys, on the theme's own clock.
public class SonsOfTheWavesTest {

	SonsOfTheWaves game;
	/**
	 * Set by the test thread and cleared by pre on the sketch thread; volatile so each side sees
	 * the other's write.
	 */
	volatile Supplier<?> task;
	/**
	 * Written before task is cleared, so once onFrame sees task become null it also sees this
	 * value.
	 */
	volatile Object result;

	@Before
	public void start() throws InterruptedException {
		SonsOfTheWaves.main(new String[0]);
		// Waits until drawing has begun before pre is registered; the assignment inside the lambda
		// keeps the found game for the other methods.
		waitFor("the game's window", () -> (game = shown()) != null && game.frameCount > 1);
		game.registerMethod("pre", this);
	}

	@After
	public void end() {
		// Disposing makes the frame non-displayable, so shown() in the next test's start skips
		// this window and finds only the new game.
		game.finished = true;
		game.frame.dispose();
	}

	@Test
	public void startLoadsEverythingAndTheThemeKeepsTime() throws InterruptedException {
		assertEquals(1200, game.startPic.width);
		assertTrue(game.losePic.width > 0 && game.winPic.width > 0);
		assertTrue(game.song.isPlaying() && game.deathSong != null && game.winSong != null);
		int intro = game.startScreenTimer;
		float sea = game.backdrop.x;
		assertTrue("the intro shows", intro > 0);
		long started = System.nanoTime();
		// Compares how far the song's position moves with the wall clock. If 2000 ms pass, between
		// 1001 and 2499 ms of theme must have played.
		int from = game.song.position();
		Thread.sleep(2000);
		long elapsed = (System.nanoTime() - started) / 1000000;
		int played = game.song.position() - from;
		assertTrue(played + " ms of the theme in " + elapsed + " ms", played > elapsed / 2 && played < elapsed + 500);
		assertTrue("the intro fades", game.startScreenTimer < intro);
		assertTrue("the sea scrolls", game.backdrop.x != sea);
	}

	@Test
	public void arrowsAndWasdSailFivePixelsAFrameAndStayInside() throws InterruptedException {
		press(KeyEvent.VK_RIGHT);
		onFrame("the ship to sail right", () -> game.ship.x >= 200 ? true : null);
		release(KeyEvent.VK_RIGHT);
		press(KeyEvent.VK_W);
		onFrame("the ship to reach the top", () -> game.ship.y == game.ship.padding ? true : null);
		float x = onFrame("a frame", () -> game.ship.x);
		// Assumes the ship starts at x 100 and moves 5 px a frame, so any x it stops at, such as
		// 205, leaves a remainder of 0.
		assertEquals(0, (x - 100) % 5, 0);
		// W is still held, so y must stay at the top padding while x stays where RIGHT was
		// released.
		int frame = game.frameCount;
		// the ship stops with its key and stays inside the window while W is held
		assertArrayEquals(new float[] { x, game.ship.padding },
			onFrame("ten frames", () -> game.frameCount > frame + 10 ? new float[] { game.ship.x, game.ship.y } : null), 0);
	}

	@Test
	public void spaceFiresEveryTwentyFramesInAlternateLanes() throws InterruptedException {
		List<Integer> shots = new ArrayList<Integer>();
		press(KeyEvent.VK_SPACE);
		onFrame("three shots", () -> {
			// The task runs once a frame, so each new cannonball is stamped with the frame it
			// first appears in.
			if (game.bullets.size() > shots.size()) shots.add(game.frameCount);
			return shots.size() == 3 ? true : null;
		});
		release(KeyEvent.VK_SPACE);
		assertEquals(Arrays.asList(20, 20), Arrays.asList(shots.get(1) - shots.get(0), shots.get(2) - shots.get(1)));
		boolean[] lanes = onFrame("a frame", () -> new boolean[] { bullet(0).inFront, bullet(1).inFront, bullet(2).inFront });
		assertArrayEquals(new boolean[] { false, true, false }, lanes);
		assertTrue("cannonballs spin", bullet(0).curAngle > 0);
		// each cannonball keeps flying while the one ahead of it leaves the screen
		assertEquals(160, onFrame("the cannonballs to fly out on the right", () -> {
			// Returns the first gap between neighbouring cannonballs that is not 160, which fails
			// the assertion; an empty list means all flew out at even spacing.
			for (int i = 1; i < game.bullets.size(); i++) if (bullet(i - 1).x - bullet(i).x != 160) return bullet(i - 1).x - bullet(i).x;
			return game.bullets.isEmpty() ? 160f : null;
		}), 0);
	}

	@Test
	public void theFormsRiseShootWhirlAndChargeOnTheThemesClock() throws InterruptedException {
		// Each check jumps to just before a form rises and accepts its rise up to a second after
		// the expected song time.
		skipTo(12500);
		assertAbout(12900, onFrame("the shooter to rise", () -> game.bossShooter.active ? game.song.position() : null));
		skipTo(15700);
		assertAbout(16050, onFrame("the charger to rise", () -> game.bossCharger.active ? game.song.position() : null));
		skipTo(18800);
		assertAbout(19120, onFrame("the whirlpool monster to rise", () -> game.bossWhirlPool.active ? game.song.position() : null));

		skipTo(31500);
		// Angles are in radians, so the first shot is above PI and the second below it.
		float[] angles = onFrame("two shots", () -> game.bossBullets.size() < 2 ? null
			: new float[] { ((SonsOfTheWaves.BossBullet) game.bossBullets.get(0)).angle, ((SonsOfTheWaves.BossBullet) game.bossBullets.get(1)).angle });
		assertTrue("shots go low, then high", angles[0] > Math.PI && angles[1] < Math.PI);

		skipTo(69300);
		// Pool 5 stands for the ring; the wait ends when it is farther out than its minimum
		// distance.
		SonsOfTheWaves.WhirlPool pool = game.bossWhirlPool.whirlpools[5];
		assertAbout(69900, onFrame("the whirlpools to be pushed out", () -> pool.distFromCenter > pool.minDist ? game.song.position() : null));

		skipTo(82300);
		assertAbout(82570, onFrame("the charger to lunge", () -> game.bossCharger.xVel < 0 ? game.song.position() : null));
	}

	@Test
	public void aCannonballThatMeetsARaisedFormIsSpentOnIt() throws InterruptedException {
		skipTo(12500);
		// Expects the boss health to read 149 once one cannonball lands on the shooter.
		assertEquals(149, fireAtShooter(), 0);
		assertTrue("the form flashes", game.bossShooter.hitTimer > 0);
	}

	@Test
	public void aBossShotCostsTwoAndTheShipFlashes() throws InterruptedException {
		skipTo(31500);
		// the ship meets the first shot once it is clear of the shooter, and the shot behind it keeps flying in the frame it is spent
		Map<Object, Float> seen = new IdentityHashMap<Object, Float>();
		assertEquals(24, onFrame("the hit", () -> {
			if (game.playerHealth < game.playerHealthStart) {
				for (Object each : game.bossBullets) if (seen.get(each) != null && seen.get(each) == ((SonsOfTheWaves.BossBullet) each).x) return -1f;
				return game.playerHealth;
			}
			for (Object each : game.bossBullets) seen.put(each, ((SonsOfTheWaves.BossBullet) each).x);
			SonsOfTheWaves.BossBullet shot = game.bossBullets.size() < 2 ? null : (SonsOfTheWaves.BossBullet) game.bossBullets.get(0);
			// Waits for at least two shots and for the first to be more than 150 px left of the
			// shooter before putting the ship on it.
			if (shot != null && shot.x < game.bossShooter.x - 150) {
				game.ship.x = shot.x;
				// Puts the ship's hitbox centre on the shot's y, since the box sits hitY below
				// ship.y.
				game.ship.y = shot.y - game.ship.hitY;
			}
			return null;
		}), 0);
		assertTrue("the ship flashes", game.ship.hitTimer > 0);
		// The mask's last column reads 0 once the player's health is below full.
		assertEquals("the player's bar shrinks", 0, game.playerHealthMask[game.healthBarPic.width - 1]);
	}

	@Test
	public void theFinisherRisesUnderTheShipAndSinksIt() throws InterruptedException {
		skipTo(167500);
		assertAbout(167820, onFrame("the ship to sink", () -> game.ship.isDead ? game.song.position() : null));
		assertTrue(game.gameOver && game.song.isMuted() && game.deathSong.isPlaying());
		assertEquals(game.ship.x, game.finisher.x, 0);
		float fade = game.endGameTimer;
		onFrame("the lose screen to fade in", () -> game.endGameTimer > fade ? true : null);
	}

	@Test
	public void emptyingTheBossHealthWinsAndSinksTheForms() throws InterruptedException {
		skipTo(12500);
		// The assignment's value is non-null, so the task runs for exactly one frame.
		onFrame("a frame", () -> game.bossHealth = 1);
		fireAtShooter();
		onFrame("the win", () -> game.gameOver ? true : null);
		assertTrue(game.song.isMuted() && game.winSong.isPlaying());
		assertFalse(game.ship.isDead);
		// Waits until the shooter has sunk to a raise of 0 or less while the end screen's timer
		// runs.
		onFrame("the forms to sink", () -> game.bossShooter.raisingY <= 0 && game.endGameTimer > 0 ? true : null);
	}

	@Test
	public void escOrClosingTheWindowEndsTheGame() throws InterruptedException {
		List<Integer> exits = new CopyOnWriteArrayList<Integer>();
		// checkPermission allows everything, while checkExit records each exit status and throws
		// so the JVM keeps running the test.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("the test goes on");
			}
		});
		try {
			try {
				// dispatchEvent handles the close on this thread, so the exit's SecurityException
				// surfaces here and is caught.
				game.frame.dispatchEvent(new WindowEvent(game.frame, WindowEvent.WINDOW_CLOSING));
			} catch (SecurityException expected) {
			}
			assertEquals(Arrays.asList(0), exits);
			// The blocked exit leaves the songs' audio lines open.
			assertTrue(openLines() > 0);
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, (char) KeyEvent.VK_ESCAPE);
			// The exit from Esc may come from another thread, hence the polling and the
			// CopyOnWriteArrayList.
			waitFor("Esc to end the sketch", () -> exits.size() == 2);
			assertTrue(game.finished);
			waitFor("Minim to close the songs", () -> openLines() == 0);
		} finally {
			// Removed in finally so later tests do not run under the recording manager.
			System.setSecurityManager(null);
		}
	}

	// rules the jobs rest on

	@Test
	public void aKeyOutsideKeysDownIsIgnored() throws InterruptedException {
		press(KeyEvent.VK_DELETE);
		release(KeyEvent.VK_DELETE);
		int frame = game.frameCount;
		// Pressing and releasing a key the game does not track must not stop the draw loop.
		waitFor("the game to go on", () -> game.frameCount > frame + 10);
	}

	@Test
	public void hitboxesMeetOnlyWhereTheyOverlap() throws InterruptedException {
		skipTo(12500);
		boolean[] met = onFrame("the shooter to rise", () -> {
			SonsOfTheWaves.BossShooter boss = game.bossShooter;
			SonsOfTheWaves.Ship ship = game.ship;
			if (!boss.active) return null;
			// Top-left corner of the shooter's hitbox, from its centre offset and half its size.
			float left = boss.x + boss.hitX - boss.hitW / 2, top = boss.y + boss.hitY - boss.hitH / 2;
			ship.y = 400;
			float bottom = ship.y + ship.hitY + ship.hitH / 2;
			// A circle of radius 10 reaches 9.5 px past an edge but not 10 or 10.5, so touching at
			// exactly the radius is a miss; boxes that share an edge touch, boxes 1 px apart do
			// not; the whirlpool monster reports no contact even with a window-sized box at this
			// point in the theme.
			return new boolean[] {
				boss.hitCheck(left - 9.5f, top, 10), boss.hitCheck(left - 10.5f, top, 10),
				ship.hitCheck(ship.x, bottom + 9.5f, 10), ship.hitCheck(ship.x, bottom + 10, 10),
				boss.isBoxTouching(left - 20, left, top - 20, top), boss.isBoxTouching(left - 20, left - 1, top - 20, top),
				game.bossWhirlPool.isBoxTouching(0, game.width, 0, game.height) };
		});
		assertArrayEquals(new boolean[] { true, false, true, false, true, false, false }, met);
	}

	@Test
	public void aHitGivesThirtyFramesOfGraceAndAHitAtNoHealthSinksTheShip() throws InterruptedException {
		skipTo(12500);
		List<float[]> hits = new ArrayList<float[]>();
		// Sets health to 3 in the first frame the shooter is active.
		onFrame("the shooter to rise", () -> game.bossShooter.active ? (game.playerHealth = 3) : null);
		onFrame("the ship to sink", () -> {
			SonsOfTheWaves.BossShooter boss = game.bossShooter;
			float health = hits.isEmpty() ? 3 : hits.get(hits.size() - 1)[1];
			// Records frame, health and the sunk flag whenever health changes.
			if (game.playerHealth != health) hits.add(new float[] { game.frameCount, game.playerHealth, game.ship.isDead ? 1 : 0 });
			// Pins the ship onto the shooter's hitbox every frame, so it is hit again as soon as
			// grace ends.
			game.ship.x = boss.x + boss.hitX;
			game.ship.y = boss.y + boss.hitY - game.ship.hitY;
			return game.ship.isDead ? true : null;
		});
		assertEquals(2, hits.size());
		assertArrayEquals("hit with health left", new float[] { 0, 0 }, new float[] { hits.get(0)[1], hits.get(0)[2] }, 0);
		// With a hitTime of 30 the second hit lands 31 frames after the first.
		assertEquals("grace", game.ship.hitTime + 1, hits.get(1)[0] - hits.get(0)[0], 0);
		assertEquals("sunk", 1, hits.get(1)[2], 0);
		assertTrue(game.gameOver);
	}

	@Test
	public void whirlpoolsHurtOnlyOnceTheirMonsterIsFullyRaised() throws InterruptedException {
		skipTo(113500);
		// Clears boss shots once, so only a whirlpool can lower the health.
		onFrame("no stray shot", () -> {
			game.bossBullets.clear();
			return true;
		});
		SonsOfTheWaves.BossWhirlPool boss = game.bossWhirlPool;
		float raisedAt = onFrame("a whirlpool to hurt the ship", () -> {
			// Returns how far the monster was raised in the frame the health first drops.
			if (game.playerHealth < game.playerHealthStart) return boss.raisingY;
			for (SonsOfTheWaves.WhirlPool pool : boss.whirlpools) {
				// Uses only pools at least 100 px from the sides and bottom and 150 px from the
				// top.
				if (pool.x < 100 || pool.x > game.width - 100 || pool.y < 150 || pool.y > game.height - 100) continue;
				game.ship.x = pool.x;
				game.ship.y = pool.y - game.ship.hitY;
				break;
			}
			return null;
		});
		assertTrue("raised to " + raisedAt, raisedAt >= boss.pic.height - boss.raisingPadding);
		assertEquals(game.playerHealthStart - boss.whirlpoolDamage, game.playerHealth, 0);
	}

	@Test
	public void theHealthBarsAreCutToTheirHealth() throws InterruptedException {
		onFrame("a frame", () -> {
			game.playerHealth = game.playerHealthStart / 2;
			game.bossHealth = game.bossHealthStart / 2;
			return true;
		});
		// Read in the next frame's pre, after the draw that followed the halving.
		int[][] masks = onFrame("a drawn frame", () -> new int[][] { game.playerHealthMask.clone(), game.bossHealthMask.clone() });
		// Start of the bottom row in the row-major mask; with a 200 by 20 bar, half is 100 and
		// lastRow is 3800.
		int half = game.healthBarPic.width / 2, lastRow = (game.healthBarPic.height - 1) * game.healthBarPic.width;
		// the player's bar is kept from the left, the boss's from the right
		assertArrayEquals(new int[] { 255, 0, 0, 255 },
			new int[] { masks[0][lastRow + half - 1], masks[0][lastRow + half], masks[1][lastRow + half], masks[1][lastRow + half + 1] });
	}

	// helpers

	static SonsOfTheWaves shown() {
		for (Frame frame : Frame.getFrames()) {
			if (!frame.isDisplayable() || !(frame instanceof JFrame)) continue;
			for (Component each : ((JFrame) frame).getContentPane().getComponents()) {
				if (each instanceof SonsOfTheWaves) return (SonsOfTheWaves) each;
			}
		}
		return null;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Each wait fails after 20 seconds and polls every 5 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("waited in vain for " + what);
			Thread.sleep(5);
		}
	}

	// called by the sketch before each draw(): runs the task until it gives a value
	public void pre() {
		// Read once, so a task swapped by the test thread is never half run.
		Supplier<?> current = task;
		// Result is written before task is cleared, and a null answer keeps the task for the next
		// frame.
		if (current != null && (result = current.get()) != null) task = null;
	}

	@SuppressWarnings("unchecked")
	<T> T onFrame(String what, Supplier<T> value) throws InterruptedException {
		task = value;
		waitFor(what, () -> task == null);
		return (T) result;
	}

	// setup()'s own skip to point
	void skipTo(int time) throws InterruptedException {
		// Runs inside one frame, so the song and all four forms reach the same time together; the
		// song skips by the difference from its current position.
		onFrame("the skip", () -> {
			game.song.skip(time - game.song.position());
			game.bossShooter.skipTo(time);
			game.bossWhirlPool.skipTo(time);
			game.bossCharger.skipTo(time);
			game.finisher.skipTo(time);
			return true;
		});
	}

	// fires one cannonball at a time from just left of the raised shooter, which drifts, until one lands
	float fireAtShooter() throws InterruptedException {
		float health = game.bossHealth;
		// Stops after five shots or as soon as the boss health changes, since the shooter drifts
		// and a shot can miss.
		for (int shot = 0; shot < 5 && game.bossHealth == health; shot++) {
			onFrame("the shooter to rise", () -> {
				if (!game.bossShooter.active) return null;
				// Puts the ship 120 px left of the shooter, level with its hitbox centre, before
				// each shot.
				game.ship.x = game.bossShooter.x - 120;
				game.ship.y = game.bossShooter.y + game.bossShooter.hitY - game.ship.hitY;
				return true;
			});
			press(KeyEvent.VK_SPACE);
			onFrame("a cannonball", () -> game.bullets.isEmpty() ? null : true);
			release(KeyEvent.VK_SPACE);
			// A cannonball leaves the list either by landing or by leaving the screen.
			onFrame("the cannonball to land or fly out", () -> game.bullets.isEmpty() ? true : null);
		}
		return game.bossHealth;
	}

	SonsOfTheWaves.Bullet bullet(int index) {
		return (SonsOfTheWaves.Bullet) game.bullets.get(index);
	}

	// as AWT hands a key to the sketch
	void key(int id, int keyCode, char keyChar) {
		// Calls the sketch's handlers on the test thread, not through the AWT event queue.
		KeyEvent event = new KeyEvent(game, id, System.currentTimeMillis(), 0, keyCode, keyChar);
		if (id == KeyEvent.KEY_PRESSED) game.keyPressed(event);
		else game.keyReleased(event);
	}

	void press(int keyCode) {
		key(KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED);
	}

	void release(int keyCode) {
		key(KeyEvent.KEY_RELEASED, keyCode, KeyEvent.CHAR_UNDEFINED);
	}

	static int openLines() {
		int open = 0;
		// Counts the source lines open on every installed mixer.
		for (Mixer.Info info : AudioSystem.getMixerInfo()) open += AudioSystem.getMixer(info).getSourceLines().length;
		return open;
	}

	// an event happens on the song's clock, within a second of its time
	static void assertAbout(int expected, int position) {
		// With 12900 expected, 13400 passes and 13900 fails.
		assertTrue("at " + position + " ms, not " + expected, position >= expected && position < expected + 1000);
	}
}
