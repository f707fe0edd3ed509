/*
 * Named contact group: a numeric id and its contacts.
 */
package com.jalviro.data;

import java.util.List;

public class ContactGroup {
    public String name;
    public int group;
    List<Contact> contacts;
}
