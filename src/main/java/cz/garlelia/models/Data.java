/*
 * Gson maps a server answer's data object onto these fields, leaving a field null when its key is
 * absent. The same class nests as each entry of campaigns, so a campaign reads its groupID and
 * user through these same getters.
 */
package cz.garlelia.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The data of a server answer. A campaign is a Data too, with its group id and optional user.
 */
public class Data {
    @SerializedName("user")
    @Expose
    private User user;

    @SerializedName("device")
    @Expose
    private Device device;

    @SerializedName("groupID")
    @Expose
    private String groupID;

    /**
     * Null rather than empty when the answer has no campaigns key; GetCampaignsService reads null
     * as an empty list.
     */
    @SerializedName("campaigns")
    @Expose
    private List<Data> campaigns;

    @SerializedName("messages")
    @Expose
    private List<Message> messages;

    @SerializedName("ussdRequests")
    @Expose
    private List<UssdRequest> ussdRequests;

    public User getUser() {
        return user;
    }

    public Device getDevice() {
        return device;
    }

    public String getGroupID() {
        return groupID;
    }

    public List<Data> getCampaigns() {
        return campaigns;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public List<UssdRequest> getUssdRequests() {
        return ussdRequests;
    }
}
