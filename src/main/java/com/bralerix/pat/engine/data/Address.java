/*
 * Plain holder for the parts of an address, with no methods.
 */
package com.bralerix.pat.engine.data;

public class Address {
    String mStreet;
    String mArea;
    String mCity;
    String mLandmark;
    String mHome;
    String mPin;

}
