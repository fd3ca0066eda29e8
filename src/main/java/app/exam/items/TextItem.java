/*
 * A ListRow holding one string, which always reports itself as a section.
 */
package app.exam.items;

public class TextItem implements ListRow{
	public String value;

	public TextItem(String value) {
		this.value = value;
	}

	@Override
	public boolean isSection() {
		return true;
	}

}
