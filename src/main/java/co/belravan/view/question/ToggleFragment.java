/*
 * Shows question 2 as a two-column option grid plus a separate row whose image and text field
 * follow the last option's selection. bindViews runs from the base onCreateView; it finds the
 * views, sets up the grid and registers the field under id 2. loadData runs on the first onResume;
 * it loads the question, sets the adapter, draws the row and then attaches the listeners. A click
 * on the row or on a grid cell sends an index with id 2 to QuestionnaireManager, redraws the grid
 * and calls refreshImage.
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

public class ToggleFragment extends BaseQuestionFragment {
    private WrapRecyclerView recyclerView;

    private TextView questionView;
    private LinearLayout optionContainer;
    private RelativeLayout toggleItem;
    private OptionAdapter adapter;
    private EditText answerEditText;
    private ImageView statusImage;
    private Question question = null;
    boolean expanded = false;

    // The text field and checked image follow the selection of the last option.
    private void refreshImage() {
        // The last index decides, so with six options it is index 5. An empty list makes get(-1)
        // throw.
        if (question.getOptions().get(question.getOptions().size() - 1).isSelected()) {
            optionContainer.setVisibility(View.VISIBLE);
            // The image is loaded from assets with the host activity as context, and that activity
            // is null after onDetach.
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
                // The row ticks or unticks the last option, as tapping it in the list does; the
                // shown state follows that selection.
                expanded = !expanded;
                QuestionnaireManager.getInstance().selectOption(question, question.getOptions().size() - 1, 2, getHostActivity());
                adapter.notifyDataSetChanged();
                refreshImage();
            }
        });
        adapter.setOnOptionClickListener(new OnOptionClickListener() {
            @Override
            public void onOptionClick(int index) {
                QuestionnaireManager.getInstance().selectOption(question, index, 2, getHostActivity());
                // Follows the same sequence as the row: record the choice, redraw the grid, then
                // bring the row in line.
                adapter.notifyDataSetChanged();
                refreshImage();
            }
        });
    }


    @Override
    protected void loadData() {
        question = QuestionnaireManager.getInstance().loadQuestion(2, getHostActivity());
        Logger.logMessage("answer" + question.getOptions().size());
        adapter = new OptionAdapter(getHostActivity(), question.getOptions());
        recyclerView.setAdapter(adapter);
        questionView.setText(question.getQuestion());
        // Drawn before the listeners are attached, so the row matches the loaded selection from
        // the start.
        refreshImage();
        bindListeners();
    }

    @Override
    protected void bindViews() {
        recyclerView = getView().findViewById(R.id.recycle_view);
        questionView = getView().findViewById(R.id.question);
        statusImage = getView().findViewById(R.id.other_status);
        toggleItem = getView().findViewById(R.id.other_item);
        optionContainer = getView().findViewById(R.id.ll_et);
        answerEditText = getView().findViewById(R.id.edit_text_2);
        // Two columns, so six options fill three rows.
        GridLayoutManager manager = new GridLayoutManager(getHostActivity(), 2);
        recyclerView.setLayoutManager(manager);
        // Registered under id 2, the same id this fragment passes to loadQuestion and
        // selectOption.
        QuestionnaireManager.getInstance().registerEditText(2, answerEditText);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment2;
    }
}
