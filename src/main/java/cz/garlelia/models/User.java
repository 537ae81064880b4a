/*
 * Holds the user record of a server answer. The subscription end date stays a raw string, unparsed
 * by Gson's date format, and the boxed ID is null when absent.
 */
package cz.garlelia.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("ID")
    @Expose
    private Integer iD;

    @SerializedName("accountNumber")
    @Expose
    private String accountNumber;

    @SerializedName("subscriptionValidUntil")
    @Expose
    private String subscriptionValidUntil;

    public Integer getID() {
        return iD;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getSubscriptionValidUntil() {
        return subscriptionValidUntil;
    }
}
