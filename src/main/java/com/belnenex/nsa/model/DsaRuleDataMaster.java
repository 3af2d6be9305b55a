/*
 * Maps a JSON object holding two arrays, dsa_template and point_parameter, onto lists of inner
 * classes through Gson's @SerializedName keys. Each DsaTemplate entry carries five plain color
 * strings plus two nested objects, each with perfect, good and bad strings. Each PointParameter
 * entry is a flat set of named Integer values. No logic runs here, so any check on the values
 * falls to the code that reads them.
 */
package com.belnenex.nsa.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DsaRuleDataMaster {
    @SerializedName("dsa_template")
    public List<DsaTemplate> dsaTemplate = null;
    @SerializedName("point_parameter")
    public List<PointParameter> pointParameter = null;

    /**
     * The five top-level colors are plain strings, while sr_normal_color and sr_blind_color are
     * nested objects that Gson parses into their own types.
     */
    public class DsaTemplate {
        @SerializedName("header_color")
        public String headerColor;
        @SerializedName("menu_color")
        public String menuColor;
        @SerializedName("footer_color")
        public String footerColor;
        @SerializedName("home_background")
        public String homeBackground;
        @SerializedName("font_color")
        public String fontColor;
        @SerializedName("sr_normal_color")
        public SrNormalColor srNormalColor;
        @SerializedName("sr_blind_color")
        public SrBlindColor srBlindColor;
    }

    /**
     * The fields are boxed Integer, so any key missing from the JSON leaves a null, and unboxing
     * that null into an int throws NullPointerException.
     */
    public class PointParameter {
        @SerializedName("recordTryOne")
        public Integer recordTryOne;
        @SerializedName("recordTryTwo")
        public Integer recordTryTwo;
        @SerializedName("recordTryThree")
        public Integer recordTryThree;
        @SerializedName("redoTryOne")
        public Integer redoTryOne;
        @SerializedName("redoTryTwo")
        public Integer redoTryTwo;
        @SerializedName("redoTryThree")
        public Integer redoTryThree;
        @SerializedName("audioPlay")
        public Integer audioPlay;
        @SerializedName("audioPlayStepOne")
        public Integer audioPlayStepOne;
        @SerializedName("srOK")
        public Integer srOK;
        @SerializedName("srGood")
        public Integer srGood;
        @SerializedName("correctQuizTryOne")
        public Integer correctQuizTryOne;
        @SerializedName("correctQuizTryTwo")
        public Integer correctQuizTryTwo;
        @SerializedName("repeatTryOne")
        public Integer repeatTryOne;
        @SerializedName("repeatTryTwo")
        public Integer repeatTryTwo;
        @SerializedName("repeatTryThree")
        public Integer repeatTryThree;
        @SerializedName("compareTryOne")
        public Integer compareTryOne;
        @SerializedName("compareTryTwo")
        public Integer compareTryTwo;
        @SerializedName("compareTryThree")
        public Integer compareTryThree;
        @SerializedName("showText")
        public Integer showText;
    }

    /**
     * Has the same three keys as SrNormalColor; which of the two Gson fills depends only on
     * whether the key is sr_blind_color or sr_normal_color.
     */
    public class SrBlindColor {
        @SerializedName("perfect")
        public String perfect;
        @SerializedName("good")
        public String good;
        @SerializedName("bad")
        public String bad;
    }

    public class SrNormalColor {
        @SerializedName("perfect")
        public String perfect;
        @SerializedName("good")
        public String good;
        @SerializedName("bad")
        public String bad;

    }
}
