/*
 * Single callback telling the listener which option index was tapped.
 */
package app.listener;

/**
 * A questionnaire option was tapped; index is its position in the question's options.
 */
public interface OnOptionClickListener {
    void onOptionClick(int index);
}
