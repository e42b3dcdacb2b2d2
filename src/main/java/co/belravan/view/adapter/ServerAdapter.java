package co.belravan.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.server.ServerEntry;
import app.drawable.DrawableLoader;

import java.util.ArrayList;

/**
 * The servers of one country on the category server list: the server's name and a VIP mark for
 * VIP-only servers (vipType 1).
 */
public class ServerAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ServerEntry> servers;
    private final Drawable vipDrawable;
    private final int screenWidth;

    public ServerAdapter(Context context, ArrayList<ServerEntry> servers) {
        this.context = context;
        this.servers = servers;
        this.vipDrawable = DrawableLoader.getInstance().loadDrawable(context, "assets/res/server_drawable/vip_server.png");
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
            RelativeLayout row = new RelativeLayout(context);
            row.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, screenWidth * 44 / 375));

            TextView name = new TextView(context);
            name.setTextSize(14);
            name.setTextColor(0xff4a5369);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
            nameParams.setMargins(screenWidth * 78 / 375, 0, 0, 0);
            row.addView(name, nameParams);

            ImageView vip = new ImageView(context);
            int size = screenWidth * 20 / 375;
            RelativeLayout.LayoutParams vipParams = new RelativeLayout.LayoutParams(size, size);
            vipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vipParams.addRule(RelativeLayout.CENTER_VERTICAL);
            vipParams.setMargins(0, 0, screenWidth * 30 / 375, 0);
            row.addView(vip, vipParams);

            holder = new RowHolder(name, vip);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        ServerEntry server = servers.get(position);
        holder.name.setText(server.serverName);
        if (server.vipType == 1) {
            holder.vip.setImageDrawable(vipDrawable);
            holder.vip.setVisibility(View.VISIBLE);
        } else {
            holder.vip.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class RowHolder {
        final TextView name;
        final ImageView vip;

        RowHolder(TextView name, ImageView vip) {
            this.name = name;
            this.vip = vip;
        }
    }
}
