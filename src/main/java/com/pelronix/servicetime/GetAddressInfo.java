/*
 * Empty class holding no state or behaviour.
 */
package com.pelronix.servicetime;

public class GetAddressInfo {

    public GetAddressInfo() {

    }
}
