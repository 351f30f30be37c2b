/*
 * Pairs a text string with enabled and hidden flags, stored exactly as passed.
 */
package app.util.dump;

public class TextFlags
{
	public String text;
	public boolean enabled;
	public boolean hidden;

	public TextFlags(final String text, final boolean enabled, final boolean hidden)
	{
		this.text = text;
		this.enabled = enabled;
		this.hidden = hidden;
	}
}
