/*
 * Converts whole-degree temperatures between Celsius and Fahrenheit, truncating toward zero; for
 * example, 37°C gives 98°F.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

public class WeatherUtil {
	/** T(°F) = (T(°C) × 9/5) + 32 */
	public static int cel2Fah(int cel) {
		return (int) (cel * 1.8 + 32.0);
	}
	
	/** T(°C) = (T(°F) – 32) / 1.8 */
	public static int Fah2Cel(int fah) {
		return (int) ((fah - 32) / 1.8);
	}
}
