package co.belravan.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.drawable.DrawableLoader;
import app.model.HostInfo;

import java.util.ArrayList;

/**
 * The free or VIP servers on the server list page: the country flag, the country and server
 * name, and a mark showing whether the server is the one picked.
 */
public class ServerListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HostInfo> servers;
    private final Drawable selectedDrawable;
    private final Drawable notSelectedDrawable;
    private final int screenWidth;

    public ServerListAdapter(Context context, ArrayList<HostInfo> servers) {
        this.context = context;
        this.servers = servers;
        this.selectedDrawable = DrawableLoader.getInstance().loadDrawable(context, "assets/res/server_drawable/server_clicked.png");
        this.notSelectedDrawable = DrawableLoader.getInstance().loadDrawable(context, "assets/res/server_drawable/server_not_clicked.png");
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getCount() {
        return servers == null ? 0 : servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, screenWidth * 56 / 375));
            int margin = screenWidth * 12 / 375;

            ImageView flag = new ImageView(context);
            int flagSize = screenWidth * 30 / 375;
            LinearLayout.LayoutParams flagParams = new LinearLayout.LayoutParams(flagSize, flagSize);
            flagParams.setMargins(margin, 0, 0, 0);
            row.addView(flag, flagParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textsParams.setMargins(margin, 0, margin, 0);
            row.addView(texts, textsParams);

            TextView country = new TextView(context);
            country.setTextSize(16);
            country.setTextColor(0xff1b3a59);
            texts.addView(country);

            TextView name = new TextView(context);
            name.setTextSize(12);
            name.setTextColor(0xff808f9d);
            texts.addView(name);

            ImageView mark = new ImageView(context);
            int markSize = screenWidth * 20 / 375;
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(markSize, markSize);
            markParams.setMargins(0, 0, margin, 0);
            row.addView(mark, markParams);

            holder = new RowHolder(flag, country, name, mark);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        HostInfo server = servers.get(position);
        holder.flag.setImageDrawable(DrawableLoader.getInstance().loadDrawable(context,
                "assets/res/country_drawable/" + server.getCountryCode() + "@2x.png"));
        String countryName = server.getCountryName();
        holder.country.setText(countryName == null || countryName.length() == 0 ? server.getName() : countryName);
        holder.name.setText(server.getName());
        holder.mark.setImageDrawable(server.hasSelectedFlag() ? selectedDrawable : notSelectedDrawable);
        return convertView;
    }

    private static class RowHolder {
        final ImageView flag;
        final TextView country;
        final TextView name;
        final ImageView mark;

        RowHolder(ImageView flag, TextView country, TextView name, ImageView mark) {
            this.flag = flag;
            this.country = country;
            this.name = name;
            this.mark = mark;
        }
    }
}
