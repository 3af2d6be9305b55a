/*
 * Carries a username and password for JSON under the keys username and password, and declares
 * nested Gson-mapped types for other payloads. Token reads a single token string. UserDetails
 * reads a profile, with an institution, and an acl.dsa block of access numbers, certificate plan
 * and level, roles and type.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DsaUserData {
    @SerializedName("username") private String username = null;
    @SerializedName("password")  private String password = null;
    public class Token {
        @SerializedName("token") private String token = null;
        public String getToken(){return token;}
    }

    public void setUsername(String username){
        this.username = username;
    }
    public String getUsername(){
        return username;
    }

    /**
     * Password has a setter but no getter, so it can be written and serialized but not read back
     * through this class.
     */
    public void setPassword(String password){
        this.password = password;
    }


    public class UserDetails {
        @SerializedName("profile") public Profile profile;
        @SerializedName("acl") public ACL acl;

        public class ACL {
            @SerializedName("dsa") public DSA dsa;

            public class DSA {
                @SerializedName("access") public List<Integer> access;
                @SerializedName("certificate_plan") public String certificatePlan;
                @SerializedName("certificate_level") public String certificateLevel;
                @SerializedName("roles") public List<String> roles;
                @SerializedName("type") public String type;
            }
        }
    }

    private class Profile {
        @SerializedName("name") public String name;
        @SerializedName("email") private String email;
        @SerializedName("phone") public String phone;
        @SerializedName("country_iso") public String countryIso;
        @SerializedName("avatar") public String avatar;
        /**
         * The JSON key is spelled "intstitution", so this field is filled only when the payload
         * uses that exact spelling.
         */
        @SerializedName("intstitution") public Institution institution;

        public class Institution {
            @SerializedName("code") public String code;
            @SerializedName("description") public String description;
            @SerializedName("logo") public String logo;
            @SerializedName("name") public String name;
        }
    }
}
