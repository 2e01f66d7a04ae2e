/*
 * Plain holder for one station record. Every value, including the position and the on/off flags,
 * is kept as a String, and each getter returns its field unchanged, or null when the field was
 * never set. Nothing is checked or converted here, so any reader must parse or compare the text
 * itself.
 */
package net.lanmetia.newadapter;

/**
 * One station as stored under radiolist/<project>/stations; the fields are named like the
 * database keys so the database can fill them directly.
 */
public class RadioStationModel {

    public String id;
    /**
     * This is text, not a number, so ordering stations by it as text puts "10" before "2".
     */
    public String position;
    public String name;
    public String slogan;
    public String image;
    public String description;
    public String address;
    /**
     * These hold up to five stream addresses; a slot whose key was never filled stays null.
     */
    public String stream1;
    public String stream2;
    public String stream3;
    public String stream4;
    public String stream5;
    public String facebook;
    public String facebookid;
    public String twitter;
    public String twitterid;
    public String instagram;
    public String youtube;
    public String website;
    public String donation;
    public String contact_email;
    public String request_email;
    public String mobile;
    /**
     * The player test passes this key as "+111;+222" and gets two numbers back, so one value can
     * hold several numbers separated by semicolons.
     */
    public String phone;
    /**
     * The flags are text. In the player test, "true" keeps a feature's button, while "false", "no"
     * or an empty value drops it.
     */
    public String schedule_enable;
    public String dj_enable;
    public String chat_enable;
    public String status_enable;

    /**
     * The public no-argument constructor, together with the public fields, lets the object be
     * created empty and then filled key by key.
     */
    public RadioStationModel() {
    }

    /**
     * Each getter returns the stored text as is. The underscore names follow the field names.
     */
    public String getId() {
        return id;
    }

    public String getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getStream1() {
        return stream1;
    }

    public String getStream2() {
        return stream2;
    }

    public String getStream3() {
        return stream3;
    }

    public String getStream4() {
        return stream4;
    }

    public String getStream5() {
        return stream5;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getFacebookid() {
        return facebookid;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getTwitterid() {
        return twitterid;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getWebsite() {
        return website;
    }

    public String getDonation() {
        return donation;
    }

    public String getContact_email() {
        return contact_email;
    }

    public String getRequest_email() {
        return request_email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPhone() {
        return phone;
    }

    public String getSchedule_enable() {
        return schedule_enable;
    }

    public String getDj_enable() {
        return dj_enable;
    }

    public String getChat_enable() {
        return chat_enable;
    }

    public String getStatus_enable() {
        return status_enable;
    }
}
