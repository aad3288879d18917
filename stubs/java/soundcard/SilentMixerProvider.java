// Stand-in for a sound card, for machines that have none: a Java Sound mixer whose lines play
// nothing but take what is written to them at the format's real-time rate, so that a song's
// position advances as on a real card. The base classes come from tritonus-share, which Minim brings.

package soundcard;

import java.util.ArrayList;
import java.util.Collections;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.tritonus.share.sampled.mixer.TBaseDataLine;
import org.tritonus.share.sampled.mixer.TBooleanControl;
import org.tritonus.share.sampled.mixer.TMixer;

public class SilentMixerProvider extends MixerProvider {

	static final Mixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && !info.equals(MIXER.getMixerInfo())) throw new IllegalArgumentException("no mixer " + info);
		return MIXER;
	}

	static class SilentMixer extends TMixer {

		SilentMixer() {
			super(new Mixer.Info("Silent", "stubs", "plays nothing, in real time", "1") {}, new Line.Info(Mixer.class),
				new ArrayList<AudioFormat>(), new ArrayList<AudioFormat>(),
				Collections.singletonList(new Line.Info(SourceDataLine.class)), new ArrayList<Line.Info>());
		}

		protected boolean isSourceFormatSupported(AudioFormat format) {
			return true;
		}

		protected SourceDataLine getSourceDataLine(AudioFormat format, int bufferSize) {
			return new SilentLine(this, format);
		}

		public int getMaxLines(Line.Info info) {
			return AudioSystem.NOT_SPECIFIED;
		}
	}

	static class SilentLine extends TBaseDataLine implements SourceDataLine {

		// when the last byte written would have finished playing
		long playedUntil = 0;

		SilentLine(TMixer mixer, AudioFormat format) {
			super(mixer, new DataLine.Info(SourceDataLine.class, format),
				Collections.<Control>singletonList(new TBooleanControl(BooleanControl.Type.MUTE, false)));
		}

		public int write(byte[] data, int offset, int length) {
			AudioFormat format = getFormat();
			long frames = length / format.getFrameSize();
			playedUntil = Math.max(playedUntil, System.nanoTime()) + (long) (frames * 1e9 / format.getFrameRate());
			// Unlike a real line, whose write returns once the bytes are buffered, this waits
			// until they would have finished playing.
			drain();
			return length;
		}

		// an interrupt does not cut the wait short, or the song would race; it is kept for the caller
		public void drain() {
			boolean interrupted = false;
			long wait;
			while ((wait = playedUntil - System.nanoTime()) > 0) {
				try {
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) Thread.currentThread().interrupt();
		}

		/**
		 * Discards nothing, unlike a real line's flush.
		 */
		public void flush() {
		}

		public int available() {
			return getBufferSize();
		}
	}
}
