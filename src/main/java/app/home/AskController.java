/*
 * Builds the questionnaire screen inside a caller's LinearLayout and turns taps on its option rows
 * back into selections. attachContent must run first: it stores the activity, loads the five
 * questions from QuestionnaireManager and fills the arrays questions, optionViews and editTexts,
 * all indexed by question number minus one. handleClick decodes a tapped view id into a question
 * and an option and lets QuestionnaireManager change the selection. refreshQuestion then repaints
 * that question from its options' selected flags. release drops the activity and the arrays, so
 * handleClick and sendQuestion do nothing until attachContent runs again.
 */
package app.home;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.InitCallback;
import app.core.Logger;
import app.init.AppInitManager;
import app.model.Question;
import app.model.QuestionOption;
import app.net.RequestBuilder;
import app.usage.survey.QuestionnaireManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Starts the app's init request, and drives AskActivity: lays out the questionnaire's five
 * questions, selects options through QuestionnaireManager and submits the answers.
 * An option's view id is OPTION_ID_BASE + question * 100 + option index, so handleClick can tell
 * which option was tapped.
 */
public class AskController {
    /**
     * getInstance creates it lazily without synchronization; the one instance keeps the page state
     * between calls.
     */
    private static AskController instance;
    private static final int QUESTION_COUNT = 5;
    /**
     * Worked example: question 3, option 2 gets 50000 + 300 + 2 = 50302. The scheme holds while a
     * question has fewer than 100 options; beyond that an index would spill into the next
     * question's range.
     */
    private static final int OPTION_ID_BASE = 50000;

    /**
     * Null before attachContent and after release; handleClick and sendQuestion check it and
     * ignore calls while no page is attached.
     */
    private Activity activity = null;
    private LinearLayout contentLayout = null;
    // Index = question id - 1
    private Question[] questions = new Question[QUESTION_COUNT];
    /**
     * Per question, the option rows in option order. An answer_type 3 option gets no row and
     * leaves its entry null, so indexes still match question.getOptions().
     */
    private TextView[][] optionViews = new TextView[QUESTION_COUNT][];
    /**
     * Per question, the text field, or null when the question has none.
     */
    private EditText[] editTexts = new EditText[QUESTION_COUNT];
    /**
     * Screen width in pixels, read in attachContent; scale returns 0 until then.
     */
    private int screenWidth = 0;

    private AskController() {
    }

    public static AskController getInstance() {
        if (instance == null) {
            instance = new AskController();
        }
        return instance;
    }

    /**
     * The start-up request: the device's base fields go to AppInitManager, which answers through
     * the callback on its own thread.
     */
    public void init(Activity activity, InitCallback callback) {
        // A parse or request failure caught here is only logged, and the callback is not called
        // for it.
        try {
            JSONObject reqData = new JSONObject(RequestBuilder.buildBaseJson(activity));
            AppInitManager.getInstance().requestAppInit(activity, reqData, callback);
        } catch (Exception e) {
            Logger.logMessage("init request failed: " + e);
        }
    }

    /**
     * Fills the layout with the five questions: a title, one tappable row per option (clicks go to
     * the activity, an OnClickListener), and a text field for questions with a free-text answer
     * (its option is the last one) and for question 4.
     */
    public void attachContent(LinearLayout layout) {
        contentLayout = layout;
        // The cast requires the layout's context to be an Activity.
        activity = (Activity) layout.getContext();
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Clears earlier content so a repeated attach doesn't duplicate the questions.
        layout.removeAllViews();
        layout.setOrientation(LinearLayout.VERTICAL);
        // When the activity doesn't implement OnClickListener, the rows get a null listener and
        // their taps are not heard.
        View.OnClickListener clickListener = activity instanceof View.OnClickListener
                ? (View.OnClickListener) activity : null;
        // Every size goes through scale; on a 750 px wide screen the margin is 750 * 20 / 375 = 40
        // px.
        int margin = scale(20);

        for (int q = 1; q <= QUESTION_COUNT; q++) {
            Question question = QuestionnaireManager.getInstance().loadQuestion(q, activity);
            questions[q - 1] = question;
            ArrayList<QuestionOption> options = question.getOptions();

            TextView title = new TextView(activity);
            title.setText(question.getQuestion());
            title.setTextSize(16);
            title.setTextColor(0xff1b3a59);
            title.getPaint().setFakeBoldText(true);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(margin, margin, margin, scale(8));
            layout.addView(title, titleParams);

            // Question 4 always gets a text field; other questions get one only if an option has
            // answer_type 2, which the loop below checks.
            boolean hasFreeText = q == 4;
            TextView[] views = new TextView[options.size()];
            for (int i = 0; i < options.size(); i++) {
                QuestionOption option = options.get(i);
                if (option.getAnswer_type() == 2) {
                    hasFreeText = true;
                }
                // answer_type 3 is answered in the text field only
                if (option.getAnswer_type() == 3) {
                    continue;
                }
                TextView optionView = new TextView(activity);
                // handleClick reverses this id to find the question and the option.
                optionView.setId(optionId(q, i));
                optionView.setText(option.getContent());
                optionView.setTextSize(14);
                optionView.setPadding(scale(12), scale(8), scale(12), scale(8));
                optionView.setClickable(true);
                optionView.setOnClickListener(clickListener);
                LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                optionParams.setMargins(margin, scale(4), margin, scale(4));
                layout.addView(optionView, optionParams);
                views[i] = optionView;
            }
            optionViews[q - 1] = views;

            // Reset first, so a question without a field doesn't keep an EditText from a previous
            // attach.
            editTexts[q - 1] = null;
            if (hasFreeText) {
                EditText editText = new EditText(activity);
                editText.setHint("Please enter");
                editText.setTextSize(14);
                LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                editParams.setMargins(margin, scale(4), margin, scale(4));
                layout.addView(editText, editParams);
                editTexts[q - 1] = editText;
                QuestionnaireManager.getInstance().registerEditText(q, editText);
            }
            // Paints the initial selected state and hides the field until a free-text option is
            // chosen; question 4 keeps its field visible.
            refreshQuestion(q);
        }
    }

    /**
     * An option row was tapped: select or deselect it through QuestionnaireManager and redraw
     * that question. Question 5 takes one answer, as on the questionnaire page.
     */
    public void handleClick(int viewId) {
        if (activity == null) {
            return;
        }
        // Reverses optionId: 50302 - 50000 = 302 gives q = 3 and index = 2. Ids below the base
        // give a negative code and are dropped.
        int code = viewId - OPTION_ID_BASE;
        int q = code / 100;
        int index = code % 100;
        // Ignores ids of other views and of questions that attachContent didn't load.
        if (code < 0 || q < 1 || q > QUESTION_COUNT || questions[q - 1] == null) {
            return;
        }
        Question question = questions[q - 1];
        if (question.getOptions() == null || index >= question.getOptions().size()) {
            return;
        }
        // For question 5, every option is cleared before selectOption, so at most the tapped
        // option can remain selected.
        if (q == 5) {
            for (int i = 0; i < question.getOptions().size(); i++) {
                question.getOptions().get(i).setSelected(false);
            }
        }
        QuestionnaireManager.getInstance().selectOption(question, index, q, activity);
        // Only the tapped question is repainted.
        refreshQuestion(q);
    }

    // Submits the answers; QuestionnaireManager closes the AskActivity when they are sent.
    public void sendQuestion() {
        // Does nothing before attachContent or after release.
        if (activity != null) {
            QuestionnaireManager.getInstance().submitAnswers(activity);
        }
    }

    // Lets the page go.
    public void release() {
        // Fresh arrays replace the old ones, so the closed page's views and questions are no
        // longer held here.
        activity = null;
        contentLayout = null;
        questions = new Question[QUESTION_COUNT];
        optionViews = new TextView[QUESTION_COUNT][];
        editTexts = new EditText[QUESTION_COUNT];
    }

    // Draws each option's selected state; a free-text field shows while its option is selected.
    private void refreshQuestion(int q) {
        Question question = questions[q - 1];
        TextView[] views = optionViews[q - 1];
        if (question == null || views == null) {
            return;
        }
        // Becomes true when any answer_type 2 option is selected; it decides whether the text
        // field shows.
        boolean freeTextSelected = false;
        ArrayList<QuestionOption> options = question.getOptions();
        for (int i = 0; i < options.size(); i++) {
            QuestionOption option = options.get(i);
            if (option.getAnswer_type() == 2 && option.isSelected()) {
                freeTextSelected = true;
            }
            TextView view = views[i];
            // answer_type 3 options have no row, but they still went through the free-text check
            // above.
            if (view == null) {
                continue;
            }
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(scale(6));
            // A selected option gets a filled background with white text; an unselected one gets
            // white with a thin grey border.
            if (option.isSelected()) {
                bg.setColor(0xffffa200);
                view.setTextColor(Color.WHITE);
            } else {
                bg.setColor(Color.WHITE);
                // Math.max keeps the border at least 1 px when scale(1) rounds down to 0 on
                // screens narrower than 375 px.
                bg.setStroke(Math.max(1, scale(1)), 0xffd7d7d7);
                view.setTextColor(0xff4a5369);
            }
            view.setBackground(bg);
            // The view's own selected state mirrors the option as well.
            view.setSelected(option.isSelected());
        }
        EditText editText = editTexts[q - 1];
        if (editText != null) {
            // Question 4 always shows its field; the others show it only while a free-text option
            // is selected.
            editText.setVisibility(q == 4 || freeTextSelected ? View.VISIBLE : View.GONE);
        }
    }

    private int optionId(int question, int index) {
        return OPTION_ID_BASE + question * 100 + index;
    }

    // Scales a size on the 375 wide design
    private int scale(int n) {
        // Integer division truncates: on a 1080 px screen, scale(6) = 6480 / 375 = 17.
        return screenWidth * n / 375;
    }
}
