class TranslatedWord { 
	String word;
	int frequency;

	/**
	 * The history record: byte 0 is the frequency, the remaining bytes are the word.
	 */
	byte[] pack() { 
		byte[] w = word.getBytes();
		byte[] b = new byte[w.length + 1];
		b[0] = (byte)frequency;
		System.arraycopy(w, 0, b, 1, w.length);
		return b;
	}
}
