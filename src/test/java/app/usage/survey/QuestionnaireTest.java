/*
 * Drives two survey screens through Robolectric as a user would, then checks what the app posts to
 * the test server's /V1/questionnaire endpoint. The paged screen is walked with fragmentView,
 * tapRow and right. All three read the shared page field, so page must be opened before any of
 * them runs. The ask screen is a flat column of clickable text rows, found with option. Both tests
 * end in sentAnswers, which waits for the app's background sender to finish, reads the single
 * recorded request, and lets options flatten its "option" values in order.
 */
package app.usage.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import co.belravan.view.AskActivity;
import co.belravan.view.QuestionnaireActivity;
import co.belravan.view.question.DualQuestionFragment;
import co.belravan.view.question.SubmitFragment;
import co.belravan.view.question.TextAnswerFragment;
import co.belravan.view.question.ToggleFragment;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestCase;

public class QuestionnaireTest extends AppTestCase {
    /**
     * Compared exactly with ShadowToast's latest text, so it must match the app's wording
     * character for character.
     */
    private static final String ANSWER_FIRST = "You must answer the question first";

    /**
     * Opened by the first test before any helper is called; fragmentView, tapRow and right all
     * read it.
     */
    private QuestionnaireActivity page;

    /** The page's fragment of the given type, once its options are laid out. */
    private View fragmentView(Class<? extends Fragment> type) throws InterruptedException {
        // One-element array because the lambda may only capture effectively final locals; this
        // lets it hand the view back out.
        View[] found = new View[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments()) {
                // Every fragment is checked, since earlier pages may still sit in the manager;
                // only a resumed one with a view counts as the page on screen.
                if (type.isInstance(f) && f.isResumed() && f.getView() != null) {
                    RecyclerView list = f.getView().findViewById(R.id.recycle_view);
                    // Child count equals item count only once every row is laid out, so tapRow's
                    // findViewHolderForAdapterPosition then finds a holder. For example, 6 items
                    // with 0 children yet keeps waiting.
                    if (list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount()) {
                        found[0] = f.getView();
                        return true;
                    }
                }
            }
            return false;
        }, 5000);
        // Non-null here, because waitFor throws after 5000 ms rather than returning with the
        // condition unmet.
        return found[0];
    }

    /** Taps option row i of the shown page, as a user would. */
    private View tapRow(Class<? extends Fragment> type, int i) throws InterruptedException {
        RecyclerView list = fragmentView(type).findViewById(R.id.recycle_view);
        // Throws NullPointerException if row i is not bound, such as a row scrolled out of view.
        View row = list.findViewHolderForAdapterPosition(i).itemView;
        row.performClick();
        // Lets the click's adapter update run and draws, so the new selection reaches the rows.
        frames(page, 100);
        // The holder is looked up again after the click because the adapter may rebind the row;
        // the view taken before the tap could show the old selection.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Taps the right arrow and asserts the page counter afterwards. Passing the current counter,
     * as in right("1/4"), checks that an unanswered page refuses to move on.
     */
    private void right(String pageShown) throws InterruptedException {
        page.findViewById(R.id.right).performClick();
        // 150 ms of drawn frames lets the page change settle before the counter is read.
        frames(page, 150);
        assertEquals(pageShown, ((TextView) page.findViewById(R.id.page)).getText().toString());
    }

    /**
     * Waits for the app's send thread to have its answer: a reply cut off when the test's server
     * stops would make it retry into the next test's server.
     */
    private JSONArray sentAnswers() throws Exception {
        // Done when the post has arrived and no live thread has a stack frame in a class whose
        // name starts with QuestionnaireManager's name plus "$". That covers its nested and
        // anonymous classes, which are where the sender runs.
        waitFor("questionnaire", () -> server.received("/V1/questionnaire").size() > 0 && Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(QuestionnaireManager.class.getName() + "$"))), 10000);
        // Exactly one post; a second one would mean the sender retried.
        assertEquals(1, server.received("/V1/questionnaire").size());
        // Only the "data" array goes back; its entry order is the order in which the app lists the
        // answers.
        return server.received("/V1/questionnaire").get(0).getJSONArray("data");
    }

    /**
     * Collects each entry's "option" string in array order; getString throws JSONException for an
     * entry without one.
     */
    private static List<String> options(JSONArray data) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) out.add(data.getJSONObject(i).getString("option"));
        return out;
    }

    @Test
    public void questionnaireChecksEachPageAndSubmitsTheAnswers() throws Exception {
        page = open(QuestionnaireActivity.class, new Intent(RuntimeEnvironment.getApplication(), QuestionnaireActivity.class));
        frames(page, 200);
        // Nothing is picked yet, so the counter stays at 1/4 and the toast appears.
        right("1/4");
        assertEquals(ANSWER_FIRST, ShadowToast.getTextOfLatestToast());

        // Page 1: "Other" shows its text field; unticking the only answer leaves the page unanswered.
        View ownText = fragmentView(TextAnswerFragment.class).findViewById(R.id.ll_et);
        assertTrue(tapRow(TextAnswerFragment.class, 0).isSelected());
        assertFalse(tapRow(TextAnswerFragment.class, 0).isSelected());
        // Cleared so the next toast assertion can only pass on a newly shown toast.
        ShadowToast.reset();
        right("1/4");
        assertEquals(ANSWER_FIRST, ShadowToast.getTextOfLatestToast());
        tapRow(TextAnswerFragment.class, 0);
        // The text field stays hidden while only an ordinary row is ticked.
        assertEquals(View.GONE, ownText.getVisibility());
        tapRow(TextAnswerFragment.class, 5);
        assertEquals(View.VISIBLE, ownText.getVisibility());
        ((EditText) ownText.findViewById(R.id.edit_text_1)).setText("Work");
        // A ticked row plus typed text for "Other" is enough to move on.
        right("2/4");

        // Ticks row 1 so page 2 counts as answered once "Other" is unticked again.
        tapRow(ToggleFragment.class, 1);
        // The "Other" row ticks the last option and shows its text field; a second tap unticks it.
        View second = fragmentView(ToggleFragment.class);
        second.findViewById(R.id.other_item).performClick();
        assertEquals(View.VISIBLE, second.findViewById(R.id.ll_et).getVisibility());
        second.findViewById(R.id.other_item).performClick();
        assertEquals(View.GONE, second.findViewById(R.id.ll_et).getVisibility());
        right("3/4");
        // From page 3 on, the left arrow is shown, which the return to page 1 below relies on.
        assertEquals(View.VISIBLE, page.findViewById(R.id.left).getVisibility());

        View third = fragmentView(DualQuestionFragment.class);
        ((EditText) third.findViewById(R.id.edit_text_4)).setText("Keep it free");
        // Text typed in edit_text_4 alone does not answer page 3; it also needs a tapped row, so
        // the counter stays at 3/4.
        right("3/4");
        tapRow(DualQuestionFragment.class, 0);

        // Back to page 1 (its view was dropped and is made again): the answers show and can change.
        page.findViewById(R.id.left).performClick();
        page.findViewById(R.id.left).performClick();
        // Both left taps happen before any frames run, so page 1's view is built fresh from the
        // stored answers.
        frames(page, 150);
        View first = fragmentView(TextAnswerFragment.class);
        // getChildAt(0) is row 0 only while the list is scrolled to its top, as it is just after
        // being rebuilt.
        assertTrue(((RecyclerView) first.findViewById(R.id.recycle_view)).getChildAt(0).isSelected());
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_et).getVisibility());
        assertEquals("Work", ((EditText) first.findViewById(R.id.edit_text_1)).getText().toString());
        assertFalse(tapRow(TextAnswerFragment.class, 0).isSelected());
        assertTrue(tapRow(TextAnswerFragment.class, 2).isSelected());
        // Pages 2 and 3 advance without new taps because their answers were kept.
        right("2/4");
        right("3/4");
        right("4/4");
        assertEquals(page.getString(R.string.submit), ((Button) page.findViewById(R.id.right)).getText().toString());

        ShadowToast.reset();
        page.findViewById(R.id.right).performClick();
        // No frames are needed here: the refusal toast is shown synchronously on the click.
        assertEquals(ANSWER_FIRST, ShadowToast.getTextOfLatestToast());
        // Question 5 takes one answer: a second pick replaces the first (no answer limit refuses it).
        assertTrue(tapRow(SubmitFragment.class, 0).isSelected());
        assertTrue(tapRow(SubmitFragment.class, 2).isSelected());
        RecyclerView fifth = fragmentView(SubmitFragment.class).findViewById(R.id.recycle_view);
        assertFalse(fifth.findViewHolderForAdapterPosition(0).itemView.isSelected());
        // Submitting sends in the background; sentAnswers waits for it to finish.
        page.findViewById(R.id.right).performClick();

        JSONArray data = sentAnswers();
        assertEquals(List.of("Gaming", "Work", "Netflix", "Speed", "Keep it free", "Neutral"), options(data));
        // Index 4 is page 3's typed answer and carries question 4's text, so page 3 holds both
        // questions 3 and 4. Question 1 supplies the two entries at indexes 0 and 1.
        assertEquals(page.getString(R.string.question4), data.getJSONObject(4).getString("question"));
        // The page finishes only after the answers are sent, so this waits rather than asserting
        // at once.
        waitFor("page closes", page::isFinishing, 2000);
    }

    /** The ask page's option row for the given text. */
    private static TextView option(ViewGroup content, String text) {
        // Looks only at direct children of content, in order. Matching requires a clickable
        // TextView whose text is exactly equal; the failure message lists every shown text.
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v.isClickable() && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        throw new AssertionError("no option " + text + " in " + texts(content));
    }

    @Test
    public void askPageSelectsWithinTheLimitsAndSends() throws Exception {
        AskActivity ask = open(AskActivity.class, new Intent(RuntimeEnvironment.getApplication(), AskActivity.class));
        ViewGroup content = ask.findViewById(R.id.ask_content_layout);
        List<String> shown = texts(content);
        for (int q : new int[] {R.string.question1, R.string.question2, R.string.question3, R.string.question4, R.string.question5}) {
            // Passing shown as the message prints every visible text when a title is missing.
            assertTrue(shown.toString(), shown.contains(ask.getString(q)));
        }

        // Question 1 takes two answers: a third is refused until one is unticked.
        option(content, "Gaming").performClick();
        option(content, "Social media").performClick();
        TextView other = option(content, "Other");
        other.performClick();
        // The refusal toast fires on the third pick.
        assertEquals("only 2 answers needed", ShadowToast.getTextOfLatestToast());
        // A refused tap leaves the row unselected.
        assertFalse(other.isSelected());
        // Unticking "Social media" frees one of the two slots.
        option(content, "Social media").performClick();
        // Relies on the layout placing the "Other" text field as the sibling right after the
        // "Other" row.
        EditText otherText = (EditText) content.getChildAt(content.indexOfChild(other) + 1);
        assertEquals(View.GONE, otherText.getVisibility());
        other.performClick();
        assertTrue(other.isSelected());
        assertFalse(option(content, "Social media").isSelected());
        assertEquals(View.VISIBLE, otherText.getVisibility());
        otherText.setText("Work");

        option(content, "Price").performClick();
        option(content, "TikTok").performClick();
        option(content, "Very satisfied").performClick();
        // A second pick on a single-answer question replaces the first.
        option(content, "Satisfied").performClick();
        assertFalse(option(content, "Very satisfied").isSelected());
        assertTrue(option(content, "Satisfied").isSelected());

        ask.findViewById(R.id.start_send).performClick();
        // Price was tapped before TikTok, yet TikTok is sent first, so the sent order is not the
        // tap order. One entry goes out with an empty option.
        assertEquals(List.of("Gaming", "Work", "TikTok", "Price", "", "Satisfied"), options(sentAnswers()));
        waitFor("page closes", ask::isFinishing, 2000);
    }
}
