/**
 * Holds one dictionary word paired with its translation text.
 */
class Translation { 
	String word;
	String translation;

	Translation(String word, String translation) { 

		this.word = word;
		this.translation = translation;
	}
}
