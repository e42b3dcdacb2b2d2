/*
 * Drives a five-question survey: it builds each question's text, answer limit and options from app
 * resources, tracks which options the user has picked, and posts the picked answers to the server.
 * getInstance guarantees five placeholder slots, one per question in order. loadQuestion returns a
 * fresh question for display and copies its text and limit into the slot, and selectOption toggles
 * an option on the displayed question and stores only the selected options in the slot. Free-text
 * answers come from EditText fields that registerEditText maps by question number, and
 * submitAnswers reads them when it builds the payload.
 */
package app.usage.survey;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import co.belravan.view.AskActivity;
import co.belravan.view.QuestionnaireActivity;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.core.Logger;
import app.account.AccountManager;
import app.tracking.EventTracker;
import app.model.Question;
import app.model.QuestionOption;
import app.net.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionnaireManager {
    private static QuestionnaireManager instance;
    /**
     * Slot i holds question i+1; after selectOption, its options list contains only the selected
     * options, not every choice shown.
     */
    private List<Question> questions;
    /**
     * Keyed by the 1-based question number and created on the first registration.
     */
    private Map<Integer, EditText> editTexts;

    private QuestionnaireManager() {
    }

    public static QuestionnaireManager getInstance() {
        if (instance == null) {
            instance = new QuestionnaireManager();
        }
        // Runs on every call so the five slots exist before any method indexes into them.
        instance.ensureQuestions();
        return instance;
    }

    // The last answer of questions 1-3 is a free-text option; questions without answers get a single text option
    private List<QuestionOption> buildOptions(int questionNum, Activity activity) {
        String[] answers = null;
        List<QuestionOption> options = new ArrayList<>();
        switch (questionNum) {
            case 1:
                answers = activity.getResources().getStringArray(R.array.question1_answers);
                break;
            case 2:
                answers = activity.getResources().getStringArray(R.array.question2_answers);
                break;
            case 3:
                answers = activity.getResources().getStringArray(R.array.question3_answers);
                break;
            case 5:
                answers = activity.getResources().getStringArray(R.array.question5_answers);
                break;
            default:
                break;
        }
        if (answers == null || answers.length == 0) {
            QuestionOption option = new QuestionOption();
            // Question 4 has no resource array, so it gets exactly this one type 3 option.
            option.setAnswer_type(3);
            options.add(option);
        } else {
            for (int i = 0; i < answers.length; i++) {
                String a = answers[i];
                QuestionOption option = new QuestionOption();
                // Example: with four answers for question 1, indices 0 to 2 get type 1 and index 3
                // gets type 2; question 5 keeps every answer as type 1.
                if (questionNum != 5 && i == answers.length - 1) {
                    option.setAnswer_type(2);
                } else {
                    option.setAnswer_type(1);
                }
                option.setContent(a);
                option.setSelected(false);
                options.add(option);
            }
        }
        return options;
    }

    private List<QuestionOption> getSelectedOptions(Question selectedQuestion) {
        List<QuestionOption> selectedOptions = new ArrayList<>();
        for (int i = 0; i < selectedQuestion.getOptions().size(); i++) {
            QuestionOption option = selectedQuestion.getOptions().get(i);
            if (option.isSelected()) {
                selectedOptions.add(option);
            }
        }
        return selectedOptions;
    }

    private void ensureQuestions() {
        if (questions == null || questions.size() == 0) {
            questions = new ArrayList<>();
            questions.add(new Question());
            questions.add(new Question());
            questions.add(new Question());
            questions.add(new Question());
            questions.add(new Question());
        }
    }

    /**
     * Takes the 1-based question number and returns true once the stored selection count reaches
     * the limit set by loadQuestion, for example 3 stored for question 2.
     */
    private boolean isQuestionComplete(int questionId) {
        if (questions == null) {
            return true;
        }
        Question question = questions.get(questionId - 1);
        if (question.getOptions() == null) {
            return false;
        }
        return question.getOptions().size() >= question.getAnswer_nums();
    }

    private void markSubmitted(Activity activity) {
        activity.getSharedPreferences("ask_submit_file", Context.MODE_PRIVATE).edit().putBoolean("ask_submit_key", true).commit();
    }

    public boolean isQuestionAnswered(int questionId) {
        if (questions == null) {
            return true;
        }
        // Unlike isQuestionComplete, questionId is used as the list index directly.
        Question question = questions.get(questionId);
        if (question.getOptions() == null) {
            return false;
        }
        return question.getOptions().size() > 0;
    }

    public Question loadQuestion(int id, Activity activity) {
        Question question = new Question();
        switch (id) {
            case 1:
                question.setQuestion(activity.getString(R.string.question1));
                question.setAnswer_nums(2);
                break;
            case 2:
                question.setQuestion(activity.getString(R.string.question2));
                question.setAnswer_nums(3);
                break;
            case 3:
                question.setQuestion(activity.getString(R.string.question3));
                question.setAnswer_nums(3);
                break;
            case 4:
                question.setQuestion(activity.getString(R.string.question4));
                question.setAnswer_nums(0);
                break;
            case 5:
                question.setQuestion(activity.getString(R.string.question5));
                question.setAnswer_nums(1);
                break;
        }
        question.setOptions((ArrayList<QuestionOption>) buildOptions(id, activity));
        // Only the text and limit are copied; the slot's options stay as the last selection, so
        // reloading a question does not clear earlier picks in the slot.
        questions.get(id - 1).setQuestion(question.getQuestion());
        questions.get(id - 1).setAnswer_nums(question.getAnswer_nums());
        return question;
    }

    public void submitAnswers(final Activity activity) {
        try {
            JSONArray jsonQuestion = new JSONArray();
            int questionCount = 0;
            int isSelectCount = 0;
            // Walks the slots in order, so index + 1 is the question number used to look up text
            // fields.
            for (int index = 0; index < questions.size(); index++) {
                int questionId = index + 1;
                Question question = questions.get(index);
                ArrayList<QuestionOption> options = question.getOptions();
                // A slot with stored options counts as an answered question, and each of its
                // selected options becomes one JSON entry with the question text, answer type and
                // option text.
                if (options != null && options.size() > 0) {
                    questionCount++;
                    boolean isSelected = false;
                    for (int i = 0; i < options.size(); i++) {
                        QuestionOption option = options.get(i);
                        JSONObject jsonOption = new JSONObject();
                        if (option.isSelected()) {
                            isSelected = true;
                            jsonOption.put("question", question.getQuestion());
                            jsonOption.put("answer_type", option.getAnswer_type());
                            if (option.getAnswer_type() == 1) {
                                jsonOption.put("option", option.getContent());
                            } else {
                                // Types 2 and 3 take the typed text from the field registered for
                                // this question number; if none was registered, the lookup throws
                                // and the outer catch ends the submission without sending
                                // anything.
                                jsonOption.put("option", editTexts.get(questionId).getText().toString());
                            }
                            jsonQuestion.put(jsonOption);
                        }
                    }
                    if (isSelected) {
                        isSelectCount++;
                    }
                } else {
                    // Question 4 is answered only through its text field
                    if (questionId == 4) {
                        // Here answer_type is the string "3", while entries for selected options
                        // carry it as a number.
                        Logger.logMessage("jsonQuestion +id = " + questionId + "  " + question.getQuestion());
                        JSONObject jsonOption = new JSONObject();
                        jsonOption.put("question", question.getQuestion());
                        jsonOption.put("answer_type", "3");
                        jsonOption.put("option", editTexts.get(questionId).getText().toString());
                        jsonQuestion.put(jsonOption);
                    }
                }
            }
            // Submission needs at least one entry, and every slot with stored options must contain
            // a selected one; otherwise a toast asks for all options and nothing is sent.
            if (jsonQuestion.length() > 0 && questionCount == isSelectCount) {
                EventTracker.getInstance().logEvent(activity, "question_page_click_submit_button");
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("data", jsonQuestion);
                // The payload and account id are fixed here as finals, so the background thread
                // sends exactly this snapshot.
                final String payload = RequestBuilder.buildPostData(activity, jsonBody);
                Logger.logMessage("jsonQuestion" + payload);
                final String accountId = AccountManager.getInstance().getAccountId();
                // Sends the answers, retrying up to 3 times while the response is empty
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int attempts = 0;
                        // Three empty responses end the loop after about three seconds of sleeps,
                        // with nothing else done; an interrupt also stops it.
                        while (attempts < 3) {
                            try {
                                String response = ApiClient.postQuestionnaire(accountId, payload, activity);
                                if ("".equals(response)) {
                                    Thread.sleep(1000);
                                    attempts += 1;
                                } else {
                                    Logger.logMessage("jsonQuestion" + response);
                                    break;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }

                    }
                }).start();
                // The flag is written and the activity closed without waiting for the thread, so
                // both happen even if every attempt fails. The page that submitted closes.
                markSubmitted(activity);
                // The cast assumes one of the two survey pages; any other activity throws, and the
                // outer catch swallows that after the thread has started and the flag has been
                // written.
                if (activity instanceof AskActivity) ((AskActivity) activity).finishDelayed();
                else ((QuestionnaireActivity) activity).finishWithDelay();
            } else {
                // The toast is posted to the UI thread, so this branch works even when
                // submitAnswers runs on a worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Please select all options!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            // JSON or lookup failures are printed and otherwise ignored, so the caller gets no
            // signal that nothing was sent.
            e.printStackTrace();
        }
    }

    public void registerEditText(int id, EditText editText) {
        if (editTexts == null) {
            editTexts = new HashMap<>();
        }
        editTexts.put(id, editText);
        Logger.logMessage("EditText type = " + id + " message =" + editText.getText().toString());
    }

    public void selectOption(Question selectedQuestion, int optionIndex, int questionId, Activity activity) {
        // Selecting a new option is refused once the stored count reaches the limit, except for
        // question 5, while deselecting is always allowed; for example, question 2 allows 3, so a
        // fourth pick shows the toast.
        if (!selectedQuestion.getOptions().get(optionIndex).isSelected() && questionId != 5 && isQuestionComplete(questionId)) {
            Toast.makeText(activity, "only " + selectedQuestion.getAnswer_nums() + " answers needed", Toast.LENGTH_LONG).show();
        } else {
            // Toggles the option on the displayed question's list, then replaces the slot's
            // options with the current selection.
            selectedQuestion.getOptions().get(optionIndex).setSelected(!selectedQuestion.getOptions().get(optionIndex).isSelected());
            Question newQuestion = questions.get(questionId - 1);
            newQuestion.setQuestion(selectedQuestion.getQuestion());
            newQuestion.setAnswer_nums(selectedQuestion.getAnswer_nums());
            List<QuestionOption> selectedOptions = getSelectedOptions(selectedQuestion);
            newQuestion.setOptions((ArrayList<QuestionOption>) selectedOptions);
            Logger.logMessage("selectQuestion + " + questionId + " size = " + newQuestion.getOptions().size());
        }
    }
}
