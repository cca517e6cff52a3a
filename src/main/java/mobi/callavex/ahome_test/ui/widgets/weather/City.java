/*
 * Holds one city search result; toString shows it as "name, country".
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

public class City {

	public String name;
	public String country;
	public String zipcode;


	@Override
	public String toString() {
		return this.name + ", " + this.country;
	}

}
