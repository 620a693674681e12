/*
 * Declares an empty public class with no fields or methods.
 */
package com.callaren.ipk.model;

public class Notice {

}
