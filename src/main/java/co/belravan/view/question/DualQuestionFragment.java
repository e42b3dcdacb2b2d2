/*
 * Shows two questions on one page: question 3 as a two-column option grid with a separate row that
 * selects its last option, and the text of question 4, which is answered only through a text
 * field. bindViews, called from the base onCreateView, finds the views and registers the two text
 * fields under ids 3 and 4. loadData runs on the first onResume after that; it loads both
 * questions, builds the adapter, and only then attaches the listeners that use it. Each selection
 * goes to QuestionnaireManager with id 3, and then the grid, the row's image and the text field
 * are redrawn from the last option's selected flag.
 */
package co.belravan.view.question;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import co.belravan.view.adapter.OptionAdapter;
import co.belravan.view.custom.WrapRecyclerView;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.core.Logger;
import app.drawable.DrawableLoader;
import app.listener.OnOptionClickListener;
import app.model.Question;
import app.usage.survey.QuestionnaireManager;

public class DualQuestionFragment extends BaseQuestionFragment {
    private WrapRecyclerView recyclerView;

    private TextView questionView;
    private TextView questionView2;
    private LinearLayout optionContainer;
    private RelativeLayout toggleItem;
    private ImageView statusImage;
    private OptionAdapter adapter;
    private EditText answerEditText;
    private EditText answerEditText2;
    private Question question = null;
    private Question question2 = null;

    boolean expanded = false;

    // The text field and checked image follow the selection of the last option.
    private void refreshImage() {
        // Reads the last option, so with four options index 3 decides. The options list must not
        // be empty, because get(-1) would throw.
        if (question.getOptions().get(question.getOptions().size() - 1).isSelected()) {
            optionContainer.setVisibility(View.VISIBLE);
            statusImage.setImageDrawable(DrawableLoader.getInstance().loadDrawable(getHostActivity(), "assets/res/server_drawable/server_clicked.png"));
        } else {
            optionContainer.setVisibility(View.GONE);
            statusImage.setImageDrawable(DrawableLoader.getInstance().loadDrawable(getHostActivity(), "assets/res/server_drawable/server_not_clicked.png"));

        }
    }

    private void bindListeners() {
        toggleItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row ticks or unticks the last option, as tapping it in the list does.
                expanded = !expanded;
                QuestionnaireManager.getInstance().selectOption(question, question.getOptions().size() - 1, 3, getHostActivity());
                // Redraws the grid after the manager call so its cells match the new selection.
                // refreshImage then brings the row in line.
                adapter.notifyDataSetChanged();
                refreshImage();
            }
        });
        adapter.setOnOptionClickListener(new OnOptionClickListener() {
            @Override
            public void onOptionClick(int index) {
                QuestionnaireManager.getInstance().selectOption(question, index, 3, getHostActivity());
                adapter.notifyDataSetChanged();
                refreshImage();
            }
        });
    }


    @Override
    protected void loadData() {
        // Both questions are loaded with the host activity. In this class question2 is used only
        // for its text.
        question = QuestionnaireManager.getInstance().loadQuestion(3, getHostActivity());
        question2 = QuestionnaireManager.getInstance().loadQuestion(4, getHostActivity());
        Logger.logMessage("answer" + question.getOptions().size());
        adapter = new OptionAdapter(getHostActivity(), question.getOptions());
        recyclerView.setAdapter(adapter);
        questionView.setText(question.getQuestion());
        questionView2.setText(question2.getQuestion());
        // Runs before the listeners are attached, so the row and the field start from the
        // selection the loaded question already carries.
        refreshImage();
        bindListeners();
    }

    @Override
    protected void bindViews() {
        recyclerView = getView().findViewById(R.id.recycle_view);
        questionView = getView().findViewById(R.id.question);
        questionView2 = getView().findViewById(R.id.question2);
        statusImage = getView().findViewById(R.id.other_status);
        toggleItem = getView().findViewById(R.id.other_item);
        answerEditText = getView().findViewById(R.id.edit_text_3);
        answerEditText2 = getView().findViewById(R.id.edit_text_4);
        optionContainer = getView().findViewById(R.id.ll_et);
        // Two columns, so five options lay out as three rows. The host activity used as context is
        // set in onAttach, which runs before onCreateView calls this method.
        GridLayoutManager manager = new GridLayoutManager(getHostActivity(), 2);
        recyclerView.setLayoutManager(manager);
        // Registers the fields under the ids of the two questions. Id 4 is also the id
        // SubmitFragment checks with isQuestionAnswered before it submits.
        QuestionnaireManager.getInstance().registerEditText(3, answerEditText);
        QuestionnaireManager.getInstance().registerEditText(4, answerEditText2);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment3;
    }
}
