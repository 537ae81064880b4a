/*
 * Gson model of one USSD request: the text to dial, the SIM slot to use and an id, serialized
 * under the keys request, simSlot and ID, with plain getters and setters.
 */
package cz.garlelia.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UssdRequest {
    @SerializedName("request")
    @Expose
    private String request;

    @SerializedName("simSlot")
    @Expose
    private Integer simSlot;

    @SerializedName("ID")
    @Expose
    private Integer iD;

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public Integer getSimSlot() {
        return simSlot;
    }

    public void setSimSlot(Integer simSlot) {
        this.simSlot = simSlot;
    }

    public Integer getID() {
        return iD;
    }

    public void setID(Integer iD) {
        this.iD = iD;
    }
}
