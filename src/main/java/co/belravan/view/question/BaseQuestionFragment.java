package co.belravan.view.question;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.belravan.view.BaseActivity;

public abstract class BaseQuestionFragment<A extends BaseActivity> extends Fragment {
    private Activity hostActivity;
    private View rootView;
    private boolean contentCreated;

    /**
     * Returns the view kept by onCreateView, so bindViews can reach it through getView() before
     * onCreateView has returned.
     */
    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is taken at attach and kept until onDetach clears it.
        hostActivity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A layout id of zero or less yields no view; bindViews is skipped and rootView keeps its
        // previous value.
        if (getLayoutId() <= 0) return null;
        // A fresh view needs its content loaded again, so the next onResume runs loadData.
        contentCreated = false;
        rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forces the next onResume to load content again.
        contentCreated = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, getView() returns null.
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, a later onResume on loaded content calls onVisibilityChanged(false) instead of
        // onReshow.
        hostActivity = null;
    }

    protected abstract void loadData();

    protected abstract void bindViews();

    public Activity getHostActivity() {
        return hostActivity;
    }

    // The first call loads the content; later calls only reshow it.
    @Override
    public void onResume() {
        super.onResume();
        if (!contentCreated) {
            contentCreated = true;
            loadData();
            onVisibilityChanged(true);
        } else {
            if (hostActivity != null) {
                onReshow();
            } else {
                onVisibilityChanged(false);
            }
        }
    }

    protected void onReshow() {

    }

    protected void onVisibilityChanged(boolean visible) {

    }

    protected abstract int getLayoutId();

}
