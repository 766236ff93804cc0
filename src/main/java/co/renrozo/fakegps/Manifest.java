/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package co.renrozo.fakegps;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "co.renrozo.fakegps.permission.C2D_MESSAGE";
	}
}
