// Stand-in for youtubeExtractor (at.huber.youtubeExtractor, not served on Maven Central): what
// a stream is: its itag, file extension and video height (-1 when not given).
package at.huber.youtubeExtractor;

public class Format {

	private final int itag;
	private final String ext;
	private final int height;

	Format(int itag, String ext, int height) {
		this.itag = itag;
		this.ext = ext;
		this.height = height;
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

	public String toString() {
		return "Format{itag=" + itag + ", ext='" + ext + "', height=" + height + "}";
	}
}
