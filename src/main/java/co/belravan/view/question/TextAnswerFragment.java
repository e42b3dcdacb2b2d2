/*
 * Shows question 1 as a vertical option list with a text field that appears only while the last
 * option is selected. During view creation, bindViews finds the views and registers the field
 * under id 1. On the first onResume, loadData loads the question, sets the adapter, sets the
 * field's visibility and attaches the click listener. Each click passes the index and id 1 to
 * QuestionnaireManager and then recomputes the visibility.
 */
package co.belravan.view.question;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import co.belravan.view.adapter.OptionAdapter;
import co.belravan.view.custom.WrapRecyclerView;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.core.Logger;
import app.listener.OnOptionClickListener;
import app.model.Question;
import app.usage.survey.QuestionnaireManager;

public class TextAnswerFragment extends BaseQuestionFragment {
    private WrapRecyclerView recyclerView;

    private TextView questionView;
    private LinearLayout editContainer;
    private OptionAdapter adapter;
    private EditText answerEditText;
    private Question question = null;

    // The text field is shown only while the last option is selected.
    private void updateEditVisibility(Question question) {
        // With three options this checks index 2. An empty list would make get(-1) throw.
        if (question.getOptions().get(question.getOptions().size() - 1).isSelected()) {
            editContainer.setVisibility(View.VISIBLE);
        } else {
            editContainer.setVisibility(View.GONE);
        }
        // Guards against calls made before loadData creates the adapter. In the click path this is
        // a second refresh, after the one in the listener.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    private void bindListeners() {
        adapter.setOnOptionClickListener(new OnOptionClickListener() {
            @Override
            public void onOptionClick(int index) {
                QuestionnaireManager.getInstance().selectOption(question, index, 1, getHostActivity());
                adapter.notifyDataSetChanged();
                updateEditVisibility(question);
            }
        });
    }


    @Override
    protected void loadData() {
        question = QuestionnaireManager.getInstance().loadQuestion(1, getHostActivity());
        Logger.logMessage("answer" + question.getOptions().size());
        adapter = new OptionAdapter(getHostActivity(), question.getOptions());
        recyclerView.setAdapter(adapter);
        questionView.setText(question.getQuestion());
        // Runs after the adapter exists, so the field starts in the state of the loaded selection.
        updateEditVisibility(question);
        bindListeners();
    }

    @Override
    protected void bindViews() {
        recyclerView = getView().findViewById(R.id.recycle_view);
        questionView = getView().findViewById(R.id.question);
        LinearLayoutManager manager = new LinearLayoutManager(getHostActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        editContainer = getView().findViewById(R.id.ll_et);
        answerEditText = getView().findViewById(R.id.edit_text_1);
        // The field is registered at view creation, before any option is picked, even while its
        // container is hidden.
        QuestionnaireManager.getInstance().registerEditText(1, answerEditText);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment1;
    }
}
