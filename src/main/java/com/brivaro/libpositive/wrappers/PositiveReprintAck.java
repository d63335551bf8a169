/*
 * Acknowledges a reprint with a UTI, a result type and an error text, and getJSONObject exposes
 * only the UTI.
 */
package com.brivaro.libpositive.wrappers;

import com.google.gson.Gson;

import org.json.JSONObject;

public class PositiveReprintAck {
    /**
     * Empty-string defaults make Gson emit these keys even when no setter was called.
     */
    String uti="";
    String resultType="";
    String resultError = "";

    public void setResultError(final String resultError) {
        this.resultError = resultError;
    }

    public void setResultType(final String resultType) {
        this.resultType = resultType;
    }

    public void setUti(final String uti) {
        this.uti = uti;
    }

    public PositiveReprintAck() {
    }

    public String getUti() {
        return uti;
    }

    public String getResultType() {
        return resultType;
    }

    public String getResultError() {
        return resultError;
    }

    public JSONObject getJSONObject() {
        try {
            JSONObject j = new JSONObject(new Gson().toJson(this, PositiveReprintAck.class));

            // resultType and resultError are stripped, so the output is {"uti":"..."}, or {} if
            // uti was set to null.
            if (j.has("resultType"))
                j.remove("resultType");

            if (j.has("resultError"))
                j.remove("resultError");

            return j;

        } catch (Exception ignored) {
            return null;
        }
    }
}
