/*
 * Holds a phone contact as an invite candidate, keeping name, phone and uri, with identity decided
 * by id alone.
 */
package ata.crayfish.casino.models;

public class AddressBookContact extends PlayerInvite {

	private int id;
	private String phone;
	private String uri;
	
	public AddressBookContact(int id, String name, String phone, String uri) {
		this.id = id;
		this.name = name;
		this.phone = phone;
		this.uri = uri;
		
		// Null name and phone become empty strings, so getName and getPhone never return null for
		// this class; uri may still be null.
		if (this.name == null) this.name = "";
		if (this.phone == null) this.phone = "";
	}
	

	public String getPhone() {
		return phone;
	}
	
	public String getUri() {
		return uri;
	}
	
	@Override
	public boolean equals(Object o) {
	  if (o == null) return false;
	  if (o == this) return true;
	  if (!(o instanceof AddressBookContact)) return false;
	  AddressBookContact otherC = (AddressBookContact)o;
	  return otherC.id == this.id;
	}

	@Override
	public int hashCode() {
	  return id;
	}
}
