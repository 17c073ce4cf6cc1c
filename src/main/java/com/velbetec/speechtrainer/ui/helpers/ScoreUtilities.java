/*
 * Maps raw recognizer grades and listening results to score levels and drawable resource ids for
 * the UI. Pronunciation grades go through convertAsrGradesToGuiBarRanges into a bar range of 0 to
 * 12, which getGradeBarResId turns into a colored or blackened bar drawable. Listening results
 * become a 0 to 5 score or a low, medium or high drawable. A coverage fraction picks one of nine
 * horizontal or vertical coverage images through getCoverageIndex.
 */
package com.velbetec.speechtrainer.ui.helpers;

import com.velbetec.speechtrainer.R;

public class ScoreUtilities {

    /**
     * Scores at or below 0 are Skipped, 1 is Low, 2 is Medium and anything from 3 up is High;
     * getSentenceScoreLevel uses the same mapping.
     */
    public static ScoreLevel getWordScoreLevel(int score) {
        return score <= 0 ? ScoreLevel.Skipped : (score == 1 ? ScoreLevel.Low : (score == 2 ? ScoreLevel.Medium
                : ScoreLevel.High));

    }

    public static ScoreLevel getSentenceScoreLevel(int score) {
        return score <= 0 ? ScoreLevel.Skipped : (score == 1 ? ScoreLevel.Low : (score == 2 ? ScoreLevel.Medium
                : ScoreLevel.High));
    }

    /**
     * Grades 1 to 4 map to bar ranges 3, 5, 10 and 12. Grades above 4 clamp to 12, and grades at
     * or below 0 give 0, the empty bar.
     */
    public static int convertAsrGradesToGuiBarRanges(int grade) {
        int ret = 0;
        switch (grade) {
            case 1:
                ret = 3;
                break;
            case 2:
                ret = 5;
                break;
            case 3:
                ret = 10;
                break;
            case 4:
                ret = 12;
                break;
            default:
                if (grade > 4) {
                    ret = 12;
                }
        }
        return ret;
    }

    /**
     * Ranges above 12 clamp to the 12 bar, and negative ranges keep the empty bar set as the
     * initial value.
     */
    public static int getGradeBarResId(int range, boolean coloredBar) {
        int ret = R.drawable.sentence_bar_empty;
        switch (range) {
            case 0:
                ret = R.drawable.sentence_bar_empty;
                break;
            case 1:
                ret = coloredBar ? R.drawable.sentence_grade_bar_1 : R.drawable.sentence_grade_bar_1_blacken;
                break;
            case 2:
                ret = coloredBar ? R.drawable.sentence_grade_bar_2 : R.drawable.sentence_grade_bar_2_blacken;
                break;
            case 3:
                ret = coloredBar ? R.drawable.sentence_grade_bar_3 : R.drawable.sentence_grade_bar_3_blacken;
                break;
            case 4:
                ret = coloredBar ? R.drawable.sentence_grade_bar_4 : R.drawable.sentence_grade_bar_4_blacken;
                break;
            case 5:
                ret = coloredBar ? R.drawable.sentence_grade_bar_5 : R.drawable.sentence_grade_bar_5_blacken;
                break;
            case 6:
                ret = coloredBar ? R.drawable.sentence_grade_bar_6 : R.drawable.sentence_grade_bar_6_blacken;
                break;
            case 7:
                ret = coloredBar ? R.drawable.sentence_grade_bar_7 : R.drawable.sentence_grade_bar_7_blacken;
                break;
            case 8:
                ret = coloredBar ? R.drawable.sentence_grade_bar_8 : R.drawable.sentence_grade_bar_8_blacken;
                break;
            case 9:
                ret = coloredBar ? R.drawable.sentence_grade_bar_9 : R.drawable.sentence_grade_bar_9_blacken;
                break;
            case 10:
                ret = coloredBar ? R.drawable.sentence_grade_bar_10 : R.drawable.sentence_grade_bar_10_blacken;
                break;
            case 11:
                ret = coloredBar ? R.drawable.sentence_grade_bar_11 : R.drawable.sentence_grade_bar_11_blacken;
                break;
            case 12:
                ret = coloredBar ? R.drawable.sentence_grade_bar_12 : R.drawable.sentence_grade_bar_12_blacken;
                break;
            default:
                if (range > 12) {
                    ret = coloredBar ? R.drawable.sentence_grade_bar_12 : R.drawable.sentence_grade_bar_12_blacken;
                }
        }

        return ret;
    }

    public static int getListeningScoreDrawable(float averageScore) {
        // Scales the average by 5 and rounds up. For example, 0.5 gives ceil(2.5) = 3, the medium
        // drawable; 0.81 gives 5, high; and 0 or less gives none.
        int grade = (int) Math.ceil(5 * averageScore);

        int drawable;
        if (grade <= 0) {
            drawable = R.drawable.unit_average_score_none;
        } else {
            switch (grade) {
                case 1:
                case 2:
                    drawable = R.drawable.unit_average_score_low;
                    break;
                case 3:
                case 4:
                    drawable = R.drawable.unit_average_score_med;
                    break;
                default:
                    drawable = R.drawable.unit_average_score_high;
            }
        }
        return drawable;
    }

    public static int getListeningScore(int rightAnswers, int numAnswers) {
        int ret;
        // No answers gives 0 instead of dividing by zero.
        if (numAnswers <= 0) {
            ret = 0;
        } else {
            // Rounds up on the 0 to 5 scale, so 3 right out of 4 gives ceil(15 / 4.0) = ceil(3.75)
            // = 4; the float cast keeps the division from truncating first.
            ret = (int) Math.ceil((float) (rightAnswers * 5) / numAnswers);
        }

        return ret;
    }

    public static int getHorizontalCoverageDrawableResId(float coverage) {
        int division = getCoverageIndex(coverage);
        // Returns -1 for negative coverage instead of a resource id.
        return (division >= 0 && division < msCoverageHorizontal.length) ? msCoverageHorizontal[division] : -1;
    }

    public static int getVerticalalCoverageDrawableResId(float coverage) {
        int division = getCoverageIndex(coverage);
        return (division >= 0 && division < msCoverageVertical.length) ? msCoverageVertical[division] : -1;
    }

    public enum ScoreLevel {
        High, Medium, Low, Skipped
    }

    /**
     * Nine images, indexed 0 to 8 by getCoverageIndex.
     */
    private static final int[] msCoverageHorizontal = {R.drawable.coverage_h_0_8,
            R.drawable.coverage_h_1_8,
            R.drawable.coverage_h_2_8,
            R.drawable.coverage_h_3_8,
            R.drawable.coverage_h_4_8,
            R.drawable.coverage_h_5_8,
            R.drawable.coverage_h_6_8,
            R.drawable.coverage_h_7_8,
            R.drawable.coverage_h_8_8};

    private static final int[] msCoverageVertical = {R.drawable.coverage_v_0_8,
            R.drawable.coverage_v_1_8,
            R.drawable.coverage_v_2_8,
            R.drawable.coverage_v_3_8,
            R.drawable.coverage_v_4_8,
            R.drawable.coverage_v_5_8,
            R.drawable.coverage_v_6_8,
            R.drawable.coverage_v_7_8,
            R.drawable.coverage_v_8_8};

    /**
     * Returns the first index i with coverage <= i / 9, where 9 is the array length, or 8 when
     * none matches. For example, 0.5 gives 5, since 4/9 is about 0.44 and 5/9 about 0.56, and
     * anything above 8/9 gives 8. Both lookups use this index because the two arrays have the same
     * length.
     */
    private static int getCoverageIndex(float coverage) {
        if (coverage < 0) {
            return -1;
        } else {
            int i;
            for (i = 0; i < msCoverageVertical.length; i++) {
                if (coverage <= ((float) i) / msCoverageVertical.length) {
                    return i;
                }
            }
            return msCoverageVertical.length - 1;
        }
    }

}
