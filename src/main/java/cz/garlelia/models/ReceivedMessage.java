/*
 * Stores incoming SMS in ObjectBox and uploads them in batches, per server and user, until none
 * remain. sendPending queries the stored rows, posts them as one JSON array and deletes them only
 * after a successful reply, so a failed upload keeps every row for the next call. Fields with
 * @Expose go to the server, while the id, userID and server stay local and only select the rows.
 */
package cz.garlelia.models;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.garlelia.others.Common;

import io.objectbox.Box;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.Date;
import java.util.List;

import retrofit2.Response;

/**
 * An incoming SMS kept until the server has it.
 */
@Entity()
public class ReceivedMessage {
    @Id
    private Long iD;

    @SerializedName("number")
    @Expose
    private String number;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("simSlot")
    @Expose
    private Integer simSlot;

    /**
     * Not exposed: together with server it selects the rows sendPending uploads, and neither is
     * ever serialized.
     */
    private Integer userID;

    @SerializedName("sentDate")
    @Expose
    private Date sentDate;

    @SerializedName("receivedDate")
    @Expose
    private Date receivedDate;

    private String server;

    public static Box<ReceivedMessage> getBox(Context context) {
        return Common.getStore(context).boxFor(ReceivedMessage.class);
    }

    /**
     * Uploads the messages stored for this server and user, and removes them once the server has
     * accepted them. Returns true when nothing is left to send.
     */
    public static boolean sendPending(Context context, String server, int userId) {
        Box<ReceivedMessage> box = getBox(context);
        // Repeats query, upload and remove until the query finds nothing; a row stored during an
        // upload is taken by the next pass.
        while (true) {
            List<ReceivedMessage> pending;
            // The match on server is case-sensitive, so two spellings of one address keep separate
            // queues; try-with-resources closes each query.
            try (Query<ReceivedMessage> query = box.query()
                    .equal(ReceivedMessage_.server, server, QueryBuilder.StringOrder.CASE_SENSITIVE)
                    .equal(ReceivedMessage_.userID, userId)
                    .build()) {
                pending = query.find();
            }
            // With no matching row it returns true without any request.
            if (pending.isEmpty()) return true;
            try {
                Response<JsonResponse> response = Common.getWebService(server)
                        .sendReceivedMessage(Common.getAndroidId(context), userId,
                                Common.getSerializer().toJson(pending))
                        .execute();
                // A non-2xx status, an empty body or a success other than TRUE returns false and
                // keeps every row.
                if (!response.isSuccessful() || response.body() == null
                        || !Boolean.TRUE.equals(response.body().getSuccess())) return false;
            } catch (Exception e) {
                return false;
            }
            // Removes only the rows just sent, by their ids, so rows added during the upload stay.
            for (ReceivedMessage message : pending) box.remove(message);
        }
    }

    /**
     * The result of sendPending is dropped.
     */
    public static void send(Context context, String server, int userId) {
        sendPending(context, server, userId);
    }

    public Long getID() {
        return iD;
    }

    public void setID(Long iD) {
        this.iD = iD;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getSimSlot() {
        return simSlot;
    }

    public void setSimSlot(Integer simSlot) {
        this.simSlot = simSlot;
    }

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
