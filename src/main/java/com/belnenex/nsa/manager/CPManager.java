/*
 * Computes a lesson completion percentage from counters of phrases, sr attempts, mic clicks and
 * answered questions. A constructor fixes the targets, the split between the phrase and question
 * parts, the divisor, and a phrase multiplier chosen from the shuffler value. Callers then raise
 * the counters with the inc methods or setters while the lesson runs. countPC adds the two partial
 * percentages, and each part falls back to 0.0 when its arithmetic yields NaN or infinity.
 */
package com.belnenex.nsa.manager;

import com.belnenex.nsa.model.LessonDataMaster;

import java.math.BigDecimal;

public class CPManager {

    // CP = Completion Percentage

    private final int TEACHER_WEIGHTING = 80;
    /**
     * Shuffler values above this give a phrase multiplier of 3; otherwise the field's initial 2
     * stays, except in the CPRules constructor, which also drops to 1 below 1.1.
     */
    private final double SHUFFLER_UPPER_TRESHOLD = 2.1;

    // phrase multiplier depends on the shuffler value, check SHUFFLER_UPPER_TRESHOLD
    private double phraseMultiplier = 2;

    /**
     * Counters start at 0. phraseCount holds values already scaled by phraseMultiplier when it is
     * set through setPhraseCount or incPhraseCount.
     */
    private double phraseCount = 0;
    private double questionsTotal = 0;
    private double questionsCorrect = 0;
    private double srAttempts = 0;
    private double micClickCount = 0;

    /**
     * These act as divisors or factors in the percentage formulas below; a zero target or
     * weighting makes the matching division infinite or NaN, which the count methods turn into
     * 0.0.
     */
    private double phraseTarget;
    private double questionsTarget;
    private double targetsWeighting;
    private double teacherWeighting;

    public CPManager (double phraseTarget, double questionsTarget, double targetsWeighting, double teacherWeighting, double shuffler) {
        this.phraseTarget = phraseTarget;
        this.questionsTarget = questionsTarget;
        this.targetsWeighting = targetsWeighting;
        this.teacherWeighting = teacherWeighting;
        // The field initializer has already set 2, so a shuffler of 2.5 gives 3, while 2.1 or
        // below keeps 2.
        if(shuffler > SHUFFLER_UPPER_TRESHOLD ) phraseMultiplier = 3;
    }

    public CPManager (double phraseCount, double questionsTotal, double questionsCorrect, double srAttempts, double micClickCount,
                      double phraseTarget, double questionsTarget,
                      double targetsWeighting, double teacherWeighting, double shuffler) {
        // phraseCount given here is stored as is, without the multiplier that setPhraseCount
        // applies.
        this.phraseCount = phraseCount;
        this.questionsTotal = questionsTotal;
        this.questionsCorrect = questionsCorrect;
        this.srAttempts = srAttempts;
        this.micClickCount = micClickCount;
        this.phraseTarget = phraseTarget;
        this.questionsTarget = questionsTarget;
        this.targetsWeighting = targetsWeighting;
        this.teacherWeighting = teacherWeighting;
        if(shuffler > SHUFFLER_UPPER_TRESHOLD ) phraseMultiplier = 3;
    }

    public CPManager (LessonDataMaster.CPRules cpRules, double shuffler) {
        this.phraseTarget = cpRules.phraseTarget;
        this.questionsTarget = cpRules.questionsTarget;
        this.targetsWeighting = cpRules.targetsWeighting;
        // With 80 as the divisor, question and phrase parts summing to 80 make countPC return 100.
        this.teacherWeighting = TEACHER_WEIGHTING;
        if(shuffler > SHUFFLER_UPPER_TRESHOLD ) phraseMultiplier = 3;
        else if(shuffler < 1.1 ) phraseMultiplier = 1;
    }

    //Getter and setter block
    public double getPhraseCount() {
        return phraseCount;
    }

    // applies the phrase multiplier to the given count
    public void setPhraseCount(int p) {
        // With multiplier 3, setPhraseCount(4) stores 12.
        this.phraseCount = p * phraseMultiplier;
    }

    public double getQuestionsTotal() {
        return questionsTotal;
    }

    public void setQuestionsTotal(double questionsTotal) {
        this.questionsTotal = questionsTotal;
    }

    public double getQuestionsCorrect() {
        return questionsCorrect;
    }

    public void setQuestionsCorrect(double questionsCorrect) {
        this.questionsCorrect = questionsCorrect;
    }

    public double getSrAttempts() {
        return srAttempts;
    }

    public void setSrAttempts(double srAttempts) {
        this.srAttempts = srAttempts;
    }

    public double getMicClickCount() {
        return micClickCount;
    }

    public void setMicClickCount(double micClickCount) {
        this.micClickCount = micClickCount;
    }
    //end setter and getter block

    // increment block. use increment for counting actual question and phrase
    public void incPhraseCount() {
        // Each phrase adds the multiplier rather than 1, so five phrases at multiplier 3 count as
        // 15 toward phraseTarget.
        this.phraseCount += phraseMultiplier;
    }
    public void incQuestionsTotal() {
        this.questionsTotal += 1;
    }
    public void incQuestionsCorrect() {
        this.questionsCorrect += 1;
    }
    public void incSRAttempts() {
        this.srAttempts += 1;
    }
    public void incMicClickCount() {
        this.micClickCount += 1;
    }

    //getter and setter target factor block
    public double getPhraseTarget() {
        return phraseTarget;
    }

    public void setPhraseTarget(double phraseTarget) {
        this.phraseTarget = phraseTarget;
    }

    public double getQuestionsTarget() {
        return questionsTarget;
    }

    public void setQuestionsTarget(double questionsTarget) {
        this.questionsTarget = questionsTarget;
    }

    public double getTargetsWeighting() {
        return targetsWeighting;
    }

    public void setTargetsWeighting(double targetsWeighting) {
        this.targetsWeighting = targetsWeighting;
    }

    public double getTeacherWeighting() {
        return teacherWeighting;
    }

    public void setTeacherWeighting(double teacherWeighting) {
        this.teacherWeighting = teacherWeighting;
    }
    // end target factor block

    // counting question actual. set value from internal var for bigdecimal calculation
    private double countQuestionActual() {
        // Weights the correct count by accuracy: 8 correct of 10 gives 8 * 0.8 = 6.4. With no
        // questions asked, 0 / 0 yields NaN.
        return questionsCorrect * ( questionsCorrect / questionsTotal);
    }

    // counting phrase actual. set value from internal var for bigdecimal calculation
    private double countPhraseActual() {
        // After phrase scaling, all three counters count equally, e.g. 10 + 3 + 2 = 15.
        return phraseCount + srAttempts + micClickCount;
    }

    // counting percentage value 2 : questions
    public double countQuestionPercentage() {
        double questionPercentage = 0.0;
        try {
            // The question part uses the share left after targetsWeighting: weighting 60, actual
            // 6.4 and target 10 give 40 * 6.4 / 10 = 25.6. BigDecimal.valueOf throws
            // NumberFormatException for NaN or infinite doubles, so those cases return 0.0.
            questionPercentage = BigDecimal.valueOf(((100 -  targetsWeighting) * countQuestionActual(  )) / questionsTarget)
                    .doubleValue();
        } catch (NumberFormatException e) {

        }
        return  questionPercentage;
    }

    // counting percentage value 1 : phrase
    public double countPhrasePercentage() {
        double phrasePercentage = 0.0;
        try {
            // Weighting 60, actual 15 and target 20 give 60 * 15 / 20 = 45.
            phrasePercentage = BigDecimal.valueOf((targetsWeighting * countPhraseActual(  )) / phraseTarget)
                    .doubleValue();
        } catch (NumberFormatException e) { }
        return phrasePercentage;
    }

    // finalizing completion percentage
    public double countPC() {
        double pc = 0.0;
        try {
            // With the parts above, (25.6 + 45) * 100 / 80 = 88.25. A NaN part has already become
            // 0.0, so the other part still counts, and nothing caps the result at 100.
            pc = BigDecimal.valueOf(((100 * (countQuestionPercentage() + countPhrasePercentage())) / teacherWeighting))
                    .doubleValue(); }
        catch (NumberFormatException e) { }
        return pc;
    }
}
