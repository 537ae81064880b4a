/*
 * Holds the device record of a server answer, mapped by Gson from its ID and userID keys.
 */
package cz.garlelia.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Device {
    @SerializedName("ID")
    @Expose
    private Integer iD;

    @SerializedName("userID")
    @Expose
    private Integer userID;

    public Integer getID() {
        return iD;
    }

    public Integer getUserID() {
        return userID;
    }
}
