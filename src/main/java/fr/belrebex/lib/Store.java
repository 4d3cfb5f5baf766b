package fr.belrebex.lib;

/**
 * The store this build is distributed through. Library code branches on it for store links,
 * sharing and the distributor line.
 */
public class Store {

	public enum Type {
		Amazon, BlackBerry, Fuhu, Google, LG, Mobiroo, Opera, Samsung, SlideMe, TStore, ToysRUs, Verizon, Vodafone
	}

	public static Type current = Type.Google;
}
