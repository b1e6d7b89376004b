/*
 * Abstract base for audio encoders; subclasses encode byte slices into output and supply the frame
 * count that frame sizing uses.
 */
package unnamed;

public abstract class AudioCodec {
	public enum Format {
		AAC, ALAC
	}

	protected final byte[] configData, extraData;
	public Format format;

	public int frameCount;

	public AudioCodec(byte[] configData, byte[] extraData) {
		this.configData = configData;
		this.extraData = extraData;
	}

	public abstract int encode(byte[] buffer, int off, int count, byte[] output);

	public abstract void reset();

	/**
	 * @return the frame count plus three, times four bytes
	 */
	public int getFrameSize() {
		// Uses the abstract getter, not the frameCount field; a count of 1024 gives 4108.
		return (getFrameCount() + 3) * 4;
	}

	public abstract int getFrameCount();
}
