/*
 * Holds one contact's id and name, plus at most one phone number per type.
 */
package com.lanveria.engine.device;

public class Contact {
    public String id;
    public String name;
    public String mobileNumber;
	public String homeNumber;
	public String workNumber;
	public String otherNumber;
}
