/*
 * Plain holder for one answer: its type code, its text and whether it is selected. The selection
 * starts false and changes only through setSelected.
 */
package app.model;

/**
 * One answer of a question. answer_type 1 is a fixed choice, 2 a choice answered in a text
 * field, 3 a text-only answer (no text of its own).
 */
public class QuestionOption {
    /**
     * AskController reads it: a selected type 2 option shows a text field, and a type 3 option
     * gets no row.
     */
    private int answer_type;
    private String content;
    private boolean selected;

    public int getAnswer_type() {
        return answer_type;
    }

    public void setAnswer_type(int answer_type) {
        this.answer_type = answer_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
