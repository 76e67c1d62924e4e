package org.evredex.promotion.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the CRM request reply; only the success flag is read, and toString feeds the
 * success log.
 */
public class CrmResponse implements Serializable {
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "CrmResponse{" +
                "success=" + success +
                '}';
    }
}
