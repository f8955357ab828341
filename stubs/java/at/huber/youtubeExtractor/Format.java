// Stand-in for youtubeExtractor (at.huber.youtubeExtractor, not served on Maven Central): what
// a stream is: its itag, file extension, video height and audio bitrate (-1 when not given).
package at.huber.youtubeExtractor;

public class Format {

	private final int itag;
	private final String ext;
	private final int height;
	private final int audioBitrate;

	Format(int itag, String ext, int height, int audioBitrate) {
		this.itag = itag;
		this.ext = ext;
		this.height = height;
		this.audioBitrate = audioBitrate;
	}

	public int getItag() {
		return itag;
	}

	public String getExt() {
		return ext;
	}

	public int getHeight() {
		return height;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}

	public String toString() {
		return "Format{itag=" + itag + ", ext='" + ext + "', height=" + height + "}";
	}
}
