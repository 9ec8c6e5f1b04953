/*
 * Holds one level, either as a full puzzle row or as an add record for a level id. The two shorter
 * constructors both pass everything on to the full one, so every field is set in one place.
 */
package de.bridarix.ddrbilderquiz;

/**
 * One row of the "levels" table: a picture puzzle and, optionally, the add shown once it is solved.
 */
public class Level {

	private int id;
	private String category;
	private String answer;
	private String hint;
	private String letters;
	/**
	 * Always four entries, in image1 to image4 order; any entry may be null, and the add
	 * constructor passes null for all four.
	 */
	private String[] images;
	private boolean hasAdd;
	private String addLink;
	private String addLogo;
	private String addText;

	/** A <level> element of levels.xml. */
	public Level(int id, String category, String answer, String hint, String letters,
			String image1, String image2, String image3, String image4) {
		// A puzzle without an add gets hasAdd false and empty add strings, the same as the table's
		// column defaults.
		this(id, category, answer, hint, letters, image1, image2, image3, image4, false, "", "", "");
	}

	/** An <add> element of levels.xml, for the level with this id. */
	public Level(int levelID, String addLink, String addLogo, String addText) {
		// Only the id and the add fields carry data here; the puzzle fields stay null.
		this(levelID, null, null, null, null, null, null, null, null, true, addLink, addLogo, addText);
	}

	public Level(int id, String category, String answer, String hint, String letters,
			String image1, String image2, String image3, String image4,
			boolean hasAdd, String addLink, String addLogo, String addText) {
		this.id = id;
		this.category = category;
		this.answer = answer;
		this.hint = hint;
		this.letters = letters;
		this.images = new String[] {image1, image2, image3, image4};
		this.hasAdd = hasAdd;
		this.addLink = addLink;
		this.addLogo = addLogo;
		this.addText = addText;
	}

	public int getId() {
		return id;
	}

	public String getCategory() {
		return category;
	}

	public String getAnswer() {
		return answer;
	}

	public String getHint() {
		return hint;
	}

	public String getLetters() {
		return letters;
	}

	/**
	 * Letters is the only field with a setter; every other field is fixed at construction.
	 */
	public void setLetters(String letters) {
		this.letters = letters;
	}

	/**
	 * Returns the array itself, so a caller that changes an entry changes this level.
	 */
	public String[] getImages() {
		return images;
	}

	public boolean hasAdd() {
		return hasAdd;
	}

	public String getAddLink() {
		return addLink;
	}

	public String getAddLogo() {
		return addLogo;
	}

	public String getAddText() {
		return addText;
	}
}
