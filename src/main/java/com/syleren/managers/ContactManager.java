/*
 * Observable singleton that holds phone-book contacts in two synchronized maps. Each map is keyed
 * by a phone number string or an email address. getContacts fills otherContactMap on a worker
 * thread through the platform ContactWrapper. queryForLooptContacts then sends those numbers and
 * addresses to the server, and networkEvent moves matched contacts into looptContactMap. Observers
 * receive a Byte event after each stage. Per-contact checked flags drive the projection, status
 * and invitation methods, so contacts must be loaded before they can be queried or invited.
 */
package com.syleren.managers;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.syleren.LooptApplication;
import com.syleren.data.Guid;
import com.syleren.data.LptContact;
import com.syleren.data.WhosOnLooptUser;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.WhoseOnLooptPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

public class ContactManager extends Observable implements ILptNetworkListener {

    private static volatile ContactManager instance = null;

    /**
     * Passed as the notifyObservers argument, so observers tell stages apart by comparing this
     * Byte value.
     */
    public final static Byte EVENT_LOOPT_FRIENDS_UPDATES = 30;
    public final static Byte EVENT_CONTACT_SYNC_UPDATES = 31;
    public final static Byte EVENT_NETWORK_ERROR = -1;

    /**
     * Each map is wrapped by Collections.synchronizedMap. Single calls lock on the map, but
     * iteration must hold the map's lock, as the loops below do.
     */
    private Map<String, LptContact> otherContactMap = Collections.synchronizedMap(new HashMap<String, LptContact>());
    private Map<String, LptContact> looptContactMap = Collections.synchronizedMap(new HashMap<String, LptContact>());

    /**
     * Orders projection rows by case-insensitive name. For example, "alice" sorts before "Bob"
     * because "alice" < "bob".
     */
    private Comparator<HashMap<String, String>> stringMapCompare = new Comparator<HashMap<String, String>>() {
        public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
            if (obj1 == obj2) {
                return 0;
            }

            String key1 = obj1.get("name").toLowerCase();
            String key2 = obj2.get("name").toLowerCase();
            
            return key1.compareTo(key2);
        }
    };

    private Context mContext;

    private ContactManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Created lazily on the first call, with the context from LooptApplication.getApplication().
     * The synchronized method ensures only one instance is built.
     */
    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager(LooptApplication.getApplication());
        }

        return instance;
    }

    /**
     * Both maps are emptied before reloading, so earlier server matches are discarded and a new
     * query is needed after each load. Observers are notified on this worker thread.
     */
    public void getContacts() {
        Thread getContactThread = new Thread(new Runnable() {
            public void run() {
                otherContactMap.clear();
                looptContactMap.clear();
                getContactsFromPhoneBook();

                // java.util.Observable ignores notifyObservers unless setChanged was called first.
                setChanged();
                notifyObservers(EVENT_CONTACT_SYNC_UPDATES);
            }
        });

        getContactThread.start();
    }

    /**
     * Fetch Loopt Contacts projection from Looptcontact list.
     *
     * @return a list of contacts [name, phone_number]
     */
    public ArrayList<HashMap<String,String>> fetchLooptContactsProjection() {
        ArrayList<HashMap<String,String>> looptContactList = new ArrayList<HashMap<String,String>>();

        synchronized (looptContactMap) {            
            for (LptContact contact : looptContactMap.values()) {
                HashMap<String,String> contactItem = new HashMap<String,String>();
                
                // A positive number is shown formatted; a contact with no number (0) shows its
                // email instead. The result is sorted by name before it is returned.
                if (contact.phoneNumber > 0) {
                    contactItem.put("phone", PhoneNumberUtils.formatNumber(String.valueOf(contact.phoneNumber)));
                } else {
                    contactItem.put("phone", contact.emailAddress);
                }
                
                contactItem.put("name", contact.fullName);
                looptContactList.add(contactItem);
            }
        }
        
        return sortByName(looptContactList);
    }

    /**
     * Fetch Other Contacts projection.
     * @return an array list [ name, phonenumber]
     */
    public ArrayList<HashMap<String, String>> fetchOtherContactsProjection() {
        ArrayList<HashMap<String,String>> otherContactList = new ArrayList<HashMap<String,String>>();

        synchronized (otherContactMap) {
            for (LptContact contact : otherContactMap.values()) {
                HashMap<String,String> contactItem = new HashMap<String,String>();

                if (contact.phoneNumber > 0) {
                    contactItem.put("phone", PhoneNumberUtils.formatNumber(String.valueOf(contact.phoneNumber)));
                } else {
                    contactItem.put("phone", contact.emailAddress);
                }

                contactItem.put("name", contact.fullName);
                otherContactList.add(contactItem);
            }
        }

        return sortByName(otherContactList);
    }

    /**
     * Sorts the given list in place and returns the same list.
     */
    private ArrayList<HashMap<String,String>> sortByName(ArrayList<HashMap<String,String>> contactList) {
        Collections.sort(contactList, stringMapCompare);
        return contactList;
    }

    /**
     * Get contacts from phonebook
     */
    private void getContactsFromPhoneBook() {
        ContactWrapper contactObject = ContactWrapper.getAPI();
        contactObject.setContext(mContext);
        // Phone numbers are loaded only when the device is not treated as international; email
        // contacts are always loaded.
        contactObject.loadPhoneContacts(otherContactMap, !DeviceInfo.isInternationalDevice(mContext));
    }

    /**
     * Whether there are contacts in list.
     * @return true or false
     */
    public boolean hasContacts() {
        // True when either map holds at least one contact.
        return hasOtherContacts() || hasLooptContacts();
    }

    /**
      * Wheter there are other contacts
      * @return true or false
      */
    public boolean hasOtherContacts() {
        return !otherContactMap.isEmpty();
    }

    /**
     * Wheter there are Loopt contacts.
     * @return true or false
     */
    public boolean hasLooptContacts() {
        return !looptContactMap.isEmpty();
    }

    /**
     * Asks the server which of the phone book contacts are on Loopt.
     */
    public void queryForLooptContacts() {
        // A contact with an email is sent by email only; any other contact is sent by phone
        // number. The request is sent only when otherContactMap has entries, so an empty phone
        // book produces no request and no event. The reply arrives later in networkEvent, because
        // this object is passed as the listener.
        ArrayList<String> emailAddresses = new ArrayList<String> ();
        ArrayList<Long> phoneNumbers = new ArrayList<Long> ();

        // Reads values() while holding the map lock, like the other loops, so a concurrent load
        // cannot change the map during this iteration.
        if (!otherContactMap.isEmpty()) {
            synchronized (otherContactMap) {
                for (LptContact contact : otherContactMap.values()) {
                    if (contact.emailAddress != null) {
                        emailAddresses.add(contact.emailAddress);
                    } else {
                        phoneNumbers.add(new Long(contact.phoneNumber));
                    }
                }
            }

            WhoseOnLooptPacket request = new WhoseOnLooptPacket(phoneNumbers, emailAddresses);
            CoreServices.getNetworkProvider().executeRequestAsync(request, this);
        }
    }

    /**
     * Resets all the contacts to unchecked status.
     */
    public void clearCheckList() {
        Iterator<LptContact> iter;

        // Each map is locked separately, so both are never held at once.
        synchronized (otherContactMap) {
            iter = otherContactMap.values().iterator();

            while (iter.hasNext()) {
                LptContact contact = (LptContact) iter.next();
                contact.checked = false;
            }
        }

        synchronized (looptContactMap) {
            iter = looptContactMap.values().iterator();

            while (iter.hasNext()) {
                LptContact contact = (LptContact) iter.next();
                contact.checked = false;
            }
        }
    }

    /**
     * Sets the contact status to checked.
     */
    public void setContactStatus(String fieldToLookup, boolean newStatus) {
        // looptContactMap takes precedence for a key present in both maps. An unknown key changes
        // nothing.
        LptContact contact = looptContactMap.get(fieldToLookup);
        if (contact == null) {
            contact = otherContactMap.get(fieldToLookup);
        }

        if (contact != null) {
            contact.checked = newStatus;
        }
    }

    /**
     * Returns the status of a contact from the list.
     * @param fieldToLookup Contact to get status. Either a contact phone number or email
     */
    public boolean getContactStatus(String fieldToLookup) {
        // Returns false for a key found in neither map.
        if (looptContactMap.containsKey(fieldToLookup)) {
            return (looptContactMap.get(fieldToLookup)).checked;
        } else if (otherContactMap.containsKey(fieldToLookup)) {
            return (otherContactMap.get(fieldToLookup)).checked;
        }

        return false;
    }

    /**
     * Retrieves a list of contacts that were checked as needing invitation.
     *
     * @return Contact ArrayList.
     */
    public ArrayList<LptContact> getInvitationList() {
        // Returns a new list each call, with contacts from otherContactMap first and then those
        // from looptContactMap.
        ArrayList<LptContact> inviteList = new ArrayList<LptContact>();

        synchronized (otherContactMap) {
            for (LptContact contact: otherContactMap.values()) {
                if (contact.checked) {
                    inviteList.add(contact);
                }
            }
        }

        synchronized (looptContactMap) {
            for (LptContact contact : looptContactMap.values()) {
                if (contact.checked) {
                    inviteList.add(contact);
                }
            }
        }

        return inviteList;
    }

    /**
     * Retrieve a ArrayList of all the contacts to be invited
     *
     * @param phoneList Phone Numbers Array
     * @param emailList Email Addresses Array
     * @param idList User Ids Array
     */
    public void getAllInvitations(ArrayList<Long> phoneList, ArrayList<String> emailList, ArrayList<Guid> idList) {
        // The caller's lists are appended to and not cleared. Each contact goes into exactly one
        // list, with precedence id, then phone, then email; for example, a contact with both an id
        // and a phone number lands only in idList.
        ArrayList<LptContact> invitedContacts = getInvitationList();

        for (LptContact contact : invitedContacts) {
            if (contact.id != null) {
                idList.add(contact.id);
            } else if (contact.phoneNumber > 0) {
                phoneList.add(Long.valueOf(contact.phoneNumber));
            } else {
                emailList.add(contact.emailAddress);
            }
        }
    }

    /**
     * Retrieves a listing of all the users checked off to be invited.
     *
     * @return a string of all the listings
     */
    public String getConfirmationList() {
        ArrayList<LptContact> invitedContacts = getInvitationList();

        StringBuffer contactList = new StringBuffer();

        for (LptContact contact : invitedContacts) {
            // Each contact's toString is written on its own line, so a non-empty result ends with
            // a newline.
            contactList.append(contact.toString() + "\n");
        }

        return contactList.toString();
    }

    public void networkEvent(int eventType, NetworkPacket data) {
        // Only WhoseOnLooptPacket replies are handled; other packets are ignored.
        if (data instanceof WhoseOnLooptPacket) {
            WhoseOnLooptPacket response = (WhoseOnLooptPacket) data;
            // Code 0 means success. Success with an empty user array sends no event at all.
            if (response.responseCode == 0) {
                if (response.usersOnLooptResponse.length > 0) {
                    Map<String, LptContact> tempMap = new HashMap<String, LptContact>(response.usersOnLooptResponse.length);

                    synchronized (otherContactMap) {
                        for (WhosOnLooptUser user : response.usersOnLooptResponse) {
                            for (WhosOnLooptUser.VerifiedInfo contactInfo : user.contactInfo) {
                                // Removing by matchInfo takes the contact out of otherContactMap,
                                // and a later duplicate key finds nothing. A server user id
                                // replaces the contact's id only when it is non-null.
                                LptContact con = otherContactMap.remove(contactInfo.matchInfo);
                                if (con != null) {
                                    if (user.userId != null) {
                                        con.id = user.userId;
                                    }

                                    tempMap.put(contactInfo.matchInfo, con);
                                }
                            }
                        }
                    }

                    // Move matched contacts that aren't friends yet into the Loopt map
                    synchronized (looptContactMap) {
                        Iterator<String> iter = tempMap.keySet().iterator();

                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            // Matched contacts who are already friends are not re-added, so they
                            // end up in neither map.
                            if (!CoreServices.getFriendDataManager().isContactFriend(tempMap.get(key))) {
                                looptContactMap.put(key, tempMap.get(key));
                            }
                        }
                    }

                    setChanged();
                    notifyObservers(EVENT_LOOPT_FRIENDS_UPDATES);
                }
            } else {
                setChanged();
                notifyObservers(EVENT_NETWORK_ERROR);
            }
        }
    }
}
