/*
 * Holds a queue activation state that Gson reads from the JSON keys state, revision and
 * pendingMessages. It checks whether the state is a valid review or an activation of a given
 * revision.
 */
package cz.garlelia.models;

import com.google.gson.annotations.SerializedName;

public final class QueueActivation {

    @SerializedName("state")
    private String state;

    @SerializedName("revision")
    private String revision;

    @SerializedName("pendingMessages")
    private Integer pendingMessages;

    public boolean isReview() {
        return "review".equals(state)
                && revision != null
                && !revision.trim().isEmpty()
                && pendingMessages != null
                && pendingMessages >= 0;
    }

    public boolean approves(String expectedRevision) {
        return "active".equals(state)
                && expectedRevision != null
                && expectedRevision.equals(revision);
    }

    public String getRevision() {
        return revision;
    }

    /**
     * Unboxes pendingMessages; isReview() returning true guarantees it is non-null.
     */
    public int getPendingMessages() {
        return pendingMessages;
    }
}
