/*
 * Builds a one-line postal address from the fields of a string array. It picks the field order and
 * separators by matching the country argument against a country name or a digit code, and appends
 * the country name only when the flag is false.
 */
package com.pelronix.servicetime;

public class AddressConvert {
    /**
     * Every branch reads parms[2] and parms[3], and the others pick from indices 4 to 8, so the
     * array needs at least nine entries or an ArrayIndexOutOfBoundsException follows.
     */
    public String Convert(String country, String parms[], boolean usaStatename) {
    	String Address="";
    	
		// Branches are tried in order and the first match wins; the digit test uses contains, so a
		// code such as "10" takes this branch because it holds "0" before the "1" test is reached.
		if (country.toUpperCase().contains("US") || country.contains("0")) {
			Address=parms[2] + " " + parms[3] + " " + parms[6] + ", "
					+ parms[7] + " " + parms[8];
			// For this branch and the fallback, the flag leaves the text unchanged, so no country
			// name is ever added.
			if (usaStatename==false) {
				Address="" + Address;
			}
		} 
		else if (country.toUpperCase().contains("CANADA") || country.contains("1")) {
			Address=parms[2] + " " + parms[3] + " " + parms[6] + ", "
					+ parms[7] + " " + parms[8];
			if (usaStatename==false) {
				Address=Address + " Canada";
			}
		} 
		else if (country.toUpperCase().contains("UK") || country.contains("2")) {
			Address=parms[2] + " " + parms[3] + " " + parms[4] + ", " + parms[5]
					+ ", " + parms[6] + ", " + parms[8];
			if (usaStatename==false) {
				Address=Address + " United Kingdom";
			}
		} 
		else if (country.toUpperCase().contains("ITALY") || country.contains("3")) {
			Address=parms[2] + " " + parms[3] + " " + parms[4] + " "
					+ parms[8] + ", " + parms[6] + " " + parms[7];
			if (usaStatename==false) {
				Address=Address + " Italy";
			}
		} 
		else if (country.toUpperCase().contains("PORTUGAL") || country.contains("4")) {
			Address=parms[2] + " " + parms[3] + " " + parms[5] + " " + parms[8]
					+ ", " + parms[6];
			if (usaStatename==false) {
				Address=Address + " Portugal";
			}
		}
		else if (country.toUpperCase().contains("FRANCE") || country.contains("5")) {
			Address=parms[2] + " " + parms[3] + " " + parms[4] + " " + parms[5]
					+ " " + parms[8] + ", " + parms[6];
			if (usaStatename==false) {
				Address=Address + " France";
			}
		} 
		else if (country.toUpperCase().contains("MEXICO") || country.contains("6")) {
			Address=parms[2] + " " + parms[3] + " " + parms[4] + " " + parms[5]
					+ " " + parms[8] + ", " + parms[6];
			if (usaStatename==false) {
				Address=Address + " Mexico";
			}
		} 
		else if (country.toUpperCase().contains("GERMANY") || country.contains("7")) {
			Address=parms[2] + " " + parms[3] + " " + parms[4] + " " + parms[5]
					+ " " + parms[8] + ", " + parms[6];
			if (usaStatename==false) {
				Address=Address + " Germany";
			}
		} 
		else {
			// A country matching none of the tests gets the same field layout as the first branch.
			Address=parms[2] + " " + parms[3] + " " + parms[6] + ", "
					+ parms[7] + " " + parms[8];
			if (usaStatename==false) {
				Address=""+ Address;
			}
		}
		
    	return Address;
    }
}
