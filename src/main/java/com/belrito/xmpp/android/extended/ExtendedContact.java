/*
 * Models a contact with name, address and job fields, instant-messaging addresses, and phone
 * numbers kept in six lists by kind. getAllNumbers joins those lists in a fixed order, and
 * getPrimaryNumber takes the first entry, which is also what Contact.getPhoneNumber returns.
 * Location and status message come from the buddy that the application's buddy repository finds
 * under the first IM address. Equality and hash code rest on contactId alone, so two objects with
 * the same id count as one contact in list lookups such as those in ContactRoster.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.android.buddies.Buddy;
import com.belrito.xmpp.android.contacts.model.Contact;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;

public class ExtendedContact implements Contact {
    private int contactId;
    private boolean favorite;
    private String nickname, groupName, firstName, lastName, birthday, email, company, department, jobTitle;
    private String street, city, region, country, postalCode, homepage, avatarUrl, defaultNumber;
    /**
     * Defaults to "contact" until setType changes it.
     */
    private String type = "contact";
    private final ArrayList<String> imAddresses = new ArrayList<>();
    /**
     * Each list is final and returned live by its getter, so callers can add to it directly; the
     * setXNumber methods empty it first.
     */
    private final ArrayList<ExtendedContactNumber> work = new ArrayList<>(), mobile = new ArrayList<>(),
            home = new ArrayList<>(), extension = new ArrayList<>(), conference = new ArrayList<>(), other = new ArrayList<>();

    public int getContactId() { return contactId; }
    public void setContactId(int contactId) { this.contactId = contactId; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }
    public String getJobTitle() { return jobTitle; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getHomepage() { return homepage; }
    public void setHomepage(String homepage) { this.homepage = homepage; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDefaultNumber() { return defaultNumber; }
    public void setDefaultNumber(String defaultNumber) { this.defaultNumber = defaultNumber; }

    public ArrayList<ExtendedContactNumber> getWorkNumbers() { return work; }
    public ArrayList<ExtendedContactNumber> getMobileNumbers() { return mobile; }
    public ArrayList<ExtendedContactNumber> getHomeNumbers() { return home; }
    public ArrayList<ExtendedContactNumber> getExtensionNumbers() { return extension; }
    public ArrayList<ExtendedContactNumber> getConferenceNumbers() { return conference; }
    public ArrayList<ExtendedContactNumber> getOtherNumbers() { return other; }
    public void setWorkNumber(ExtendedContactNumber number) { replace(work, number); }
    public void setMobileNumber(ExtendedContactNumber number) { replace(mobile, number); }
    public void setHomeNumber(ExtendedContactNumber number) { replace(home, number); }
    public void setExtensionNumber(ExtendedContactNumber number) { replace(extension, number); }
    public void setConferenceNumber(ExtendedContactNumber number) { replace(conference, number); }
    public void setOtherNumber(ExtendedContactNumber number) { replace(other, number); }

    /**
     * Clears, then adds, so the list ends with exactly this one number, whatever it held before.
     */
    private static void replace(ArrayList<ExtendedContactNumber> list, ExtendedContactNumber number) {
        list.clear();
        list.add(number);
    }

    /** type: work, mobile, home, extension, conference or other. */
    public void addNumber(String type, ExtendedContactNumber number) {
        // A switch on a String throws NullPointerException for a null type; any other unknown
        // type, such as "fax", goes to other.
        switch (type) {
            case "work": work.add(number); break;
            case "mobile": mobile.add(number); break;
            case "home": home.add(number); break;
            case "extension": extension.add(number); break;
            case "conference": conference.add(number); break;
            default: other.add(number);
        }
    }

    public ArrayList<ExtendedContactNumber> getAllNumbers() {
        // The order is work, extension, mobile, home, other, conference, not the field order, and
        // it decides which number getPrimaryNumber picks. For example, a contact with one mobile
        // and one extension number gets the extension first.
        ArrayList<ExtendedContactNumber> all = new ArrayList<>(work);
        all.addAll(extension);
        all.addAll(mobile);
        all.addAll(home);
        all.addAll(other);
        all.addAll(conference);
        return all;
    }

    public String getPrimaryNumber() {
        ArrayList<ExtendedContactNumber> all = getAllNumbers();
        // Null when all six lists are empty; otherwise the number of the first entry in
        // getAllNumbers order.
        return all.isEmpty() ? null : all.get(0).getNumber();
    }

    @Override
    public String getPhoneNumber() {
        return getPrimaryNumber();
    }

    public ArrayList<String> getImAddresses() {
        return imAddresses;
    }

    public void addImAddress(String address) {
        imAddresses.add(address);
    }

    @Override
    public String getDisplayName() {
        // A non-empty nickname wins. Otherwise the first and last names are joined by a space,
        // with null parts taken as empty, and the ends are trimmed. For example, first "Ann" and
        // last null gives "Ann " and then "Ann"; both null gives "".
        if (nickname != null && !nickname.isEmpty()) {
            return nickname;
        }
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getLocation() {
        Buddy buddy = getBuddy();
        return buddy == null ? null : buddy.getLocation();
    }

    public String getStatusMessage() {
        Buddy buddy = getBuddy();
        return buddy == null ? null : buddy.getStatusMessage();
    }

    private Buddy getBuddy() {
        // Only the first IM address is looked up; with no addresses, no repository call is made,
        // and location and status are null.
        return imAddresses.isEmpty() ? null : ClientCommonApplication.getInstance().getBuddyRepository().findBuddy(imAddresses.get(0));
    }

    @Override
    public boolean equals(Object o) {
        // Uses getClass equality rather than instanceof, so a subclass instance never equals an
        // ExtendedContact with the same id; every field other than contactId is ignored.
        return o != null && o.getClass() == getClass() && ((ExtendedContact) o).contactId == contactId;
    }

    @Override
    public int hashCode() {
        // Matches equals, since both use contactId alone.
        return contactId;
    }
}
