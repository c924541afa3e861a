// Stand-in for the host engine (not rebuilt): only the members that the built files call.
package com.quatafen.ide.spl.control;

/**
 * The licence state. The stand-in accepts no serial number: setSerialNo always refuses, so no
 * licence is ever valid and every query below reports an unlicensed state.
 */
public class SplEditorSE {

	/** Always refuses, whatever serial number and products it gets. */
	public static void setSerialNo(int[] productIds, String serialNo) throws Exception {
		throw new Exception("The serial number is refused: this build has no licence service.");
	}

	public static boolean isValidSerialNo() {
		return false;
	}

	public static boolean isTrial() {
		return false;
	}

	public static boolean isSale() {
		return false;
	}

	public static boolean isSubs() {
		return false;
	}

	/** The licensed number; 0 because no serial number is ever accepted. */
	public static int getNo() {
		return 0;
	}
}
