// Stand-in for the Partytrack ad-tracking SDK's sale event: holds what it is given, sends nothing.
package it.partytrack.sdk.a;

public class j {
	public final String name;
	public final float price;
	public final String currency;
	public final int id;

	public j(String name, float price, String currency, int id) {
		this.name = name;
		this.price = price;
		this.currency = currency;
		this.id = id;
	}

	@Override
	public String toString() {
		return name + "," + price + "," + currency + "," + id;
	}
}
