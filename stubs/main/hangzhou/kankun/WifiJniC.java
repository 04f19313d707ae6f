package hangzhou.kankun;

/**
 * Stand-in for the plug's native UDP codec, which can't be had here. It turns the text into bytes
 * and back, with no cipher.
 */
public class WifiJniC {

	public byte[] encode(String text, int length) {
		return text.substring(0, length).getBytes();
	}

	public String decode(byte[] data, int length) {
		return new String(data, 0, length);
	}
}
