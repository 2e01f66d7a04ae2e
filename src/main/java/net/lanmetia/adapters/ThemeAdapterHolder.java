/*
 * Holds one theme's swatch resource, saved name and shown title.
 */
package net.lanmetia.adapters;

public class ThemeAdapterHolder {

	public int		color;
	public String	name;
	public String	title;

	public ThemeAdapterHolder (int color, String name, String title) {

		this.color = color;
		this.name = name;
		this.title = title;

	}
}
