/*
 * Gson-mapped reply holding a textual status, a message and a payload of type
 * MyLessonsGetResponse.Data. The fields are package-private and exposed only through read-only
 * getters.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

public class MyLessonsPlayedResponse {

    @SerializedName("status")      String status;
    @SerializedName("message")         String message;
    @SerializedName("data")          MyLessonsGetResponse.Data data;





// ------------ Getter  ------------------
    public MyLessonsGetResponse.Data getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

}
