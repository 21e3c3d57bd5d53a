package de.elsato.safe;

// One entry of the safe: its plain title and content
public class SafeElement {
	private String title, content;

	/**
	 * Keeps both values as given, with no check for null or empty.
	 */
	public SafeElement(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
