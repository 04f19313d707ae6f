/*
 * Gson fills the private fields by reflection and leaves null any key that is absent from the
 * JSON.
 */
package hangzhou.kankun;

/**
 * The ver.json record that Gson reads: verCode arrives as a string.
 */
public class UpdateModel {
	private String verCode;
	private String verName;

	public String getVerCode() {
		return verCode;
	}

	public String getVerName() {
		return verName;
	}
}
