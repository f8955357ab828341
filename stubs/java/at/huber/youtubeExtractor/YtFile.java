// Stand-in for youtubeExtractor (at.huber.youtubeExtractor, not served on Maven Central): one
// stream of a video: its Format and its URL.
package at.huber.youtubeExtractor;

public class YtFile {

	private final Format format;
	private final String url;

	YtFile(Format format, String url) {
		this.format = format;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Format getFormat() {
		return format;
	}

	public String toString() {
		return "YtFile{format=" + format + ", url='" + url + "'}";
	}
}
