/*
 * Holds the signed-in user's profile inside one data object: name, email, phone, avatar,
 * certification plan and whether the avatar may be changed. The getters only return the parsed
 * fields, so each string is null when its key is absent.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the signed-in user's profile. It is also kept in TinyDB, so Data is static.
 */
public class UserProfile {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("name")
        private String name;

        @SerializedName("email")
        private String email;

        @SerializedName("phone")
        private String phone;

        @SerializedName("avatar")
        private String avatar;

        @SerializedName("certification_plan")
        private String certificationPlan;

        /**
         * The key editables_avatars is read into a primitive boolean, so a missing key reads as
         * false.
         */
        @SerializedName("editables_avatars")
        private boolean isEditablesAvatars;

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getCertificationPlan() {
            return certificationPlan;
        }

        public boolean isEditablesAvatars() {
            return isEditablesAvatars;
        }
    }
}
