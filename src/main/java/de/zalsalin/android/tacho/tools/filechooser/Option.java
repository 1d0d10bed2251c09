/*
 * Values are never changed after construction, and sorting orders entries by name alone.
 */
package de.zalsalin.android.tacho.tools.filechooser;

/**
 * One entry of the file chooser: its name, a describing text and its absolute path.
 */
public class Option implements Comparable<Option> {
	private String name;
	private String data;
	private String path;

	public Option(String name, String data, String path) {
		this.name = name;
		this.data = data;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int compareTo(Option o) {
		// Case-insensitive, so "b.txt" and "B.txt" compare as 0 whatever their paths.
		return name.compareToIgnoreCase(o.getName());
	}
}
