/*
 * Plain holder of one question's text, its answer count and its options. The setters store values
 * as given, so getOptions returns null until setOptions is called.
 */
package app.model;

import java.util.ArrayList;

/**
 * One questionnaire question: its text, how many answers it needs, and its options (null until
 * set).
 */
public class Question {
    private String question;
    private int answer_nums;
    /**
     * getOptions returns this list itself, so changes to its options' flags are seen by every
     * holder of the Question.
     */
    private ArrayList<QuestionOption> options;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public int getAnswer_nums() {
        return answer_nums;
    }

    public void setAnswer_nums(int answer_nums) {
        this.answer_nums = answer_nums;
    }

    public ArrayList<QuestionOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<QuestionOption> options) {
        this.options = options;
    }
}
