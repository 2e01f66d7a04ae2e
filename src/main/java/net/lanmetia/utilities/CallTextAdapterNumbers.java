/*
 * Plain holder for one phone number and its type label, read directly by the adapter.
 */
package net.lanmetia.utilities;

public class CallTextAdapterNumbers {

    public String phone;
    public String type;

    public CallTextAdapterNumbers(String phoneN, String typeS) {
        phone = phoneN;
        type = typeS;
    }
}
