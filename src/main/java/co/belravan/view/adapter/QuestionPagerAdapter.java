package co.belravan.view.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The questionnaire's pages, one fragment each, on the activity's fragment manager. Only the
 * shown page is resumed. While disabled the pager shows no pages.
 */
public class QuestionPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {
    private final ArrayList<T> pages = new ArrayList<T>();
    private boolean enabled = true;

    public QuestionPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void addPage(T page) {
        pages.add(page);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    // Pages keep their views, and the picks they show, while the user moves between them.
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    }

    @Override
    public int getCount() {
        return enabled ? pages.size() : 0;
    }
}
