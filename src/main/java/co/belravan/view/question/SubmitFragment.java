/*
 * Shows question 5 as a vertical single-choice list and a button that submits the collected
 * answers. bindViews runs when the view is created, and then the base onResume calls loadData
 * once. loadData loads the question, sets the adapter, and only then attaches the listeners that
 * use it. The button submits through QuestionnaireManager only when id 4 is reported answered, and
 * otherwise shows a toast.
 */
package co.belravan.view.question;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import co.belravan.view.adapter.OptionAdapter;
import co.belravan.view.custom.WrapRecyclerView;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.core.Logger;
import app.listener.OnOptionClickListener;
import app.model.Question;
import app.usage.survey.QuestionnaireManager;

public class SubmitFragment extends BaseQuestionFragment {
    private WrapRecyclerView recyclerView;

    private TextView questionView;
    private Button submitButton;


    private OptionAdapter adapter;
    private Question question = null;

    private void bindListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks id 4, not this page's id 5, so a choice on this page alone does not allow
                // submission.
                if (QuestionnaireManager.getInstance().isQuestionAnswered(4)) {
                    QuestionnaireManager.getInstance().submitAnswers(getHostActivity());
                } else {
                    Toast.makeText(getHostActivity(), "You must answer the question first", Toast.LENGTH_LONG).show();
                }

            }
        });
        adapter.setOnOptionClickListener(new OnOptionClickListener() {
            @Override
            public void onOptionClick(int index) {
                // Single choice: clear every option before selecting the clicked one.
                for (int i = 0; i < question.getOptions().size(); i++) {
                    question.getOptions().get(i).setSelected(false);
                }
                QuestionnaireManager.getInstance().selectOption(question, index, 5, getHostActivity());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void loadData() {
        question = QuestionnaireManager.getInstance().loadQuestion(5, getHostActivity());
        Logger.logMessage("answer" + question.getOptions().size());
        adapter = new OptionAdapter(getHostActivity(), question.getOptions());
        recyclerView.setAdapter(adapter);
        questionView.setText(question.getQuestion());
        // Listeners are attached last because they dereference adapter, which stays null until the
        // line above creates it.
        bindListeners();
    }

    @Override
    protected void bindViews() {
        recyclerView = getView().findViewById(R.id.recycle_view);
        questionView = getView().findViewById(R.id.question);
        submitButton = getView().findViewById(R.id.submit);
        // Uses the host activity as the context. It is set in onAttach, before onCreateView calls
        // bindViews.
        LinearLayoutManager manager = new LinearLayoutManager(getHostActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment4;
    }
}
