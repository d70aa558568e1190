/*
 * Tests ContactsImpl through the contacts provider that the test registers: count, paged read, the
 * numbers sorted by phone type, and search. It also checks the empty answers when no provider is
 * registered at all.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lanveria.engine.stub.ContactsProviderStub;
import com.lanveria.example.EngineExample;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsImplTest {
    private Activity activity;

    /** Adds a contact with (number, type) pairs through the provider. */
    private void add(String name, Object... phones) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = Long.parseLong(activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
        // phones must alternate a number String with an Integer type; an odd length throws
        // ArrayIndexOutOfBounds on phones[i + 1].
        for (int i = 0; i < phones.length; i += 2) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, (String) phones[i]);
            phone.put(Phone.TYPE, (Integer) phones[i + 1]);
            activity.getContentResolver().insert(Phone.CONTENT_URI, phone);
        }
    }

    private static String names(List<Contact> contacts) {
        StringBuilder names = new StringBuilder();
        for (Contact contact : contacts) {
            names.append(contact.name).append(' ');
        }
        // trim drops the space left after the last name.
        return names.toString().trim();
    }

    @Test
    public void countReadAndSearchAnswerFromTheProvider() throws Exception {
        activity = EngineExample.launch();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        add("carol", "555-3000", Phone.TYPE_MOBILE);
        add("alice", "555-1000", Phone.TYPE_MOBILE, "555-1001", Phone.TYPE_HOME, "555-1002", Phone.TYPE_WORK, "555-1003", Phone.TYPE_PAGER);
        add("Bob");
        assertEquals(3, ContactsImpl.getCount());

        List<Contact> page = ContactsImpl.read(0, 2, 0);
        // The order alice, Bob, carol shows that names are compared regardless of case; a plain
        // character order would put "Bob" first.
        assertEquals("alice Bob", names(page));
        Contact alice = page.get(0);
        // Each number fills the field for its type, and a pager number goes into otherNumber.
        assertEquals("555-1000 555-1001 555-1002 555-1003",
                alice.mobileNumber + " " + alice.homeNumber + " " + alice.workNumber + " " + alice.otherNumber);
        // Bob has no phone rows, so his number fields are null rather than empty strings.
        assertNull(page.get(1).mobileNumber);
        // The test expects read(-1, 5, 0) to give carol alone.
        assertEquals("carol", names(ContactsImpl.read(-1, 5, 0)));
        assertTrue(ContactsImpl.read(0, 0, 0).isEmpty());

        List<Contact> found = ContactsImpl.search("L");
        // "L" matches both lower-case names, so the search ignores case, and Bob is left out.
        assertEquals("alice carol", names(found));
        assertEquals("555-1002", found.get(0).workNumber);
        // Search also matches phone numbers, not just names.
        assertEquals("carol", names(ContactsImpl.search("3000")));
    }

    @Test
    public void withoutAProviderNothingIsFound() throws Exception {
        activity = EngineExample.launch();
        // Without a provider, every call returns zero or an empty list, and none of them throws.
        assertEquals(0, ContactsImpl.getCount());
        assertTrue(ContactsImpl.read(0, 10, 0).isEmpty());
        assertTrue(ContactsImpl.search("a").isEmpty());
    }
}
