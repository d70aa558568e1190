/*
 * Reads the device address book through the contacts content provider, for counting, paging and
 * searching. read() pages through contacts sorted by display name and attaches numbers from
 * readPhones(), which maps every contact id that has phone rows to its numbers. search() queries
 * phone rows directly with a LIKE pattern and groups them per contact in first-seen order. A
 * failed query, missing permission included, is printed and gives a count of 0 or an empty list.
 * Each phone type keeps one number per contact, and a later row of that type overwrites an earlier
 * one.
 */
package com.lanveria.engine.device;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsImpl {
	
	public static void init() {

	}
	
	/**
	 * Queries only the _ID column and returns the row count, which is 0 when the query throws or
	 * yields no cursor.
	 */
	public static int getCount() {
        Cursor cursor = null;
		try {
			cursor = Device.getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, null, null, null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
	}
	
	public static ArrayList<Contact> read(int index, int count, int type) {
		// A negative index counts from the end: with 50 contacts, index -10 becomes 40.
		if (index < 0) {
			index = getCount() + index;
		}
	    ArrayList<Contact> arrayList = new ArrayList<Contact>();
        // A count of zero or less returns an empty list without querying.
        if (count > 0) {
        	// All phone numbers are loaded up front, not only those of the requested page.
        	HashMap<String, Contact> phones = readPhones();
        	Cursor cursor = null;
        	long t = System.currentTimeMillis();
        	String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
        	// Paging rides on the sort order string: index 20 and count 10 append "limit 20,10",
        	// asking for rows 21 to 30 in localized name order.
        	String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC limit " + index + "," + count;
    		try {
    			cursor = Device.getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, sortOrder);
    		} catch (SecurityException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

    		// Timing logs with an empty tag; t is reset so the next log measures only the loop.
    		Log.i("", "query contacts " + (System.currentTimeMillis() - t));
        	t = System.currentTimeMillis();
        	
	        if (cursor != null) {
				int columnIndexID = cursor.getColumnIndex(ContactsContract.Contacts._ID);
				int columnIndexDisplayName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	            while (cursor.moveToNext()) {
	            	Contact contact = new Contact();
	            	contact.id = cursor.getString(columnIndexID);
	                contact.name = cursor.getString(columnIndexDisplayName);
	                // Contacts without phone rows have no map entry and keep null number fields.
	                Contact numbers = phones.get(contact.id);
	                if (numbers != null) {
	                	contact.mobileNumber = numbers.mobileNumber;
	                	contact.homeNumber = numbers.homeNumber;
	                	contact.workNumber = numbers.workNumber;
	                	contact.otherNumber = numbers.otherNumber;
	                }
	                arrayList.add(contact);
	            }
	            cursor.close();
	        }

    		Log.i("", "loop contacts " + (System.currentTimeMillis() - t));
        }
        return arrayList;
	}
	
	/**
	 * Reads every phone row once and folds the rows into one Contact per CONTACT_ID. Only the
	 * number fields of these Contacts are filled; id and name stay null.
	 */
	private static HashMap<String, Contact> readPhones() {
    	Cursor cursor = null;
    	String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE };
    	long t = System.currentTimeMillis();
		try {
			cursor = Device.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("", "query phone numbers " + (System.currentTimeMillis() - t));
    	
    	HashMap<String, Contact> phones = new HashMap<String, Contact>();
    	if (cursor != null) {
    		long t1 = System.currentTimeMillis();
    		
    		int columnIndexID = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
    		int columnIndexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
    		int columnIndexType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
    		while (cursor.moveToNext()) {
    			String contactId = cursor.getString(columnIndexID);
    			Contact contact = phones.get(contactId);
    			if (contact == null) {
    				contact = new Contact();
    				phones.put(contactId, contact);
    			}
                String number = cursor.getString(columnIndexNumber);
                // TYPE_MOBILE, TYPE_HOME and TYPE_WORK fill their own fields. Every other type
                // lands in otherNumber, so of two such rows the later one wins.
                switch (cursor.getInt(columnIndexType)) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
            		contact.mobileNumber = number;
                	break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
            		contact.homeNumber = number;
                	break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            		contact.workNumber = number;
                	break;
            	default:
            		contact.otherNumber = number;
                	break;
                }
    		}
    		cursor.close();
    		
    		Log.i("", "loop phone numbers " + (System.currentTimeMillis() - t1));
    	}
    	return phones;
	}

	public static ArrayList<Contact> search(String keyword) {
		// The keyword is wrapped in % wildcards and bound twice as a selection argument. This
		// matches it anywhere in the display name or in DATA1, the number column of phone rows;
		// for example, "an" matches any name containing "an".
		String like = "%" + keyword + "%";
		ArrayList<Contact> list = new ArrayList<Contact>();
        // Maps a contact id to the Contact already in list, so a contact with several matching
        // phone rows appears once.
        HashMap<String, Contact> phones = new HashMap<String, Contact>();
    	Cursor cursor = null;
    	long t = System.currentTimeMillis();
		try {
			// A null projection fetches all columns. Only phone rows are searched, so contacts
			// without any phone number never match.
			cursor = Device.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                    null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ? " + " or " + ContactsContract.Data.DATA1 + " like ? ",
	                    new String[] { like, like }, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("", "search contacts " + (System.currentTimeMillis() - t));
    	t = System.currentTimeMillis();
    	
    	if (cursor != null) {
    		int columnIndexID = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
    		int columnIndexName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
    		int columnIndexType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
    		int columnIndexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
    		while (cursor.moveToNext()) {
    			String contactId = cursor.getString(columnIndexID);
    			String number = cursor.getString(columnIndexNumber);
    			Contact contact = phones.get(contactId);
    			if (contact == null) {
    				contact = new Contact();
    				// Added the first time its id is seen, so list order follows the query's name
    				// sort.
    				list.add(contact);
    				contact.id = contactId;
    				contact.name = cursor.getString(columnIndexName);
    				phones.put(contactId, contact);
    			}
                switch (cursor.getInt(columnIndexType)) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
            		contact.mobileNumber = number;
                	break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
            		contact.homeNumber = number;
                	break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            		contact.workNumber = number;
                	break;
            	default:
            		contact.otherNumber = number;
                	break;
                }
    		}
    		cursor.close();
    	}

		Log.i("", "loop contacts " + (System.currentTimeMillis() - t));
    	return list;
	}
}
